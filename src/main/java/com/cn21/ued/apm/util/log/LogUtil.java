package com.cn21.ued.apm.util.log;

/**
 * The receivers' name for the APM agent's log (Logger).
 */
public final class LogUtil extends Logger {
    private LogUtil() {
    }
}
