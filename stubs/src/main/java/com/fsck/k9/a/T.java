// Replacement of the mail engine's listener type under a short name, written from the app's calls.
package com.fsck.k9.a;

import com.fsck.k9.controller.MessagingListener;

public class T extends MessagingListener {
}
