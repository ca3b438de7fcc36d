// Replacement of the analytics SDK's log switch (no registry serves the SDK; the app reads it under
// this name), written from the app's calls: v turns the app's debug logging on; it starts off.
package com.umeng.analytics.social;

public class e {

    public static boolean v;
}
