// Replacement of the mail engine's compose helper type, written from the app's calls (the app only declares a field of it).
package com.fsck.k9;

public class ComposeHelper {
}
