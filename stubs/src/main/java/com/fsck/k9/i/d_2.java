// Replacement of the mail engine's notification listener type under a short name, written from the app's calls.
package com.fsck.k9.i;

import com.fsck.k9.controller.MessagingListener;

public class d_2 extends MessagingListener {
}
