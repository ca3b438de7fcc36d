// Replacement of the JSON mapper the app imports as c.c.a.e_2 (a Gson build with shortened
// names), written from the app's calls: a(object) and a(object, type) write JSON,
// a(json, class) and a(json, type) read it.
package c.c.a;

import java.lang.reflect.Type;

public class e_2 extends app.json.naming.e_2 {

    public String a(Object src, Type typeOfSrc) {
        return new com.google.gson.Gson().toJson(src, typeOfSrc);
    }
}
