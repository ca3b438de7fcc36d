package com.cyrovio.mailapp.loader;

/**
 * The contact lists' avatar loader under the name the message list imports; see
 * com.cyrovio.mailapp.controller.ListController.
 */
public class ListController extends com.cyrovio.mailapp.controller.ListController {
}
