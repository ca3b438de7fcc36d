// Replacement of the mail engine's RequestState type, written from the app's calls (the app only passes lists of it).
package com.fsck.k9.helper;

public class RequestState {
}
