// Replacement of the analytics SDK's traffic record (no registry serves the SDK; the app uses it
// under this name), written from the app's calls: a is the bytes sent, b the bytes received, and
// a(true) / ar(true) mark each of them as set.
package u.aly;

public class bZ {

    public int a;
    public int b;
    private boolean sentSet;
    private boolean receivedSet;

    public void a(boolean set) {
        sentSet = set;
    }

    public void ar(boolean set) {
        receivedSet = set;
    }
}
