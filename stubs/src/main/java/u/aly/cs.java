// Replacement of the analytics SDK's logger (no registry serves the SDK; the app calls it under this
// name), written from the app's calls: e(...) logs an error.
package u.aly;

import android.util.Log;

public class cs {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
