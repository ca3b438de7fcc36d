// Replacement of the analytics SDK's string helper (no registry serves the SDK; the app calls it
// under this name), written from the app's calls: d(s) tells whether s is null or empty.
package u.aly;

public class cx {

    public static boolean d(String s) {
        return s == null || s.length() == 0;
    }
}
