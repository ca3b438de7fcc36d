package com.cn21.cn21log;

/**
 * Queued on the log thread to make it write its buffered lines to the log file at once.
 */
final class ForceRefreshEvent {
    final long time = System.currentTimeMillis();
}
