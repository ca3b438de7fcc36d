// Replacement of the mail engine's list-listener type under a short name, written from the app's calls (base type of the app's list listeners).
package com.fsck.k9.a;

import com.fsck.k9.controller.MessagingListener;

public class ao extends MessagingListener {
}
