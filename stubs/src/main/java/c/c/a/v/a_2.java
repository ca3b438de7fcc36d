// Replacement of the type token the app imports as c.c.a.v.a_2 (Gson's TypeToken with a
// shortened name), written from the app's calls: new a_2<T>() {}.getType().
package c.c.a.v;

public class a_2<T> extends app.json.naming.reflect.TypeCapture<T> {
    protected a_2() {
    }
}
