package com.cn21.cn21log;

/**
 * Carries the LogConfig given to CLogProxyManager.init into the ClogManager it builds.
 */
final class CLogConfigBuilder {
    LogConfig logConfig;
}
