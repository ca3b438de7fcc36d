// Replacement of the mail engine's AccountStats, written from the app's calls: counts reported by a search.
package com.fsck.k9;

public class AccountStats {
    public long size = -1;
    public int unreadMessageCount;
    public int flaggedMessageCount;
    public boolean available = true;
}
