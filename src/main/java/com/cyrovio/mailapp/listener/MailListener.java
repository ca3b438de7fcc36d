package com.cyrovio.mailapp.listener;

/**
 * The app's message-list listener under the name the list fragments import; see
 * com.cyrovio.mailapp.controller.MailListener.
 */
public class MailListener extends com.cyrovio.mailapp.controller.MailListener {
}
