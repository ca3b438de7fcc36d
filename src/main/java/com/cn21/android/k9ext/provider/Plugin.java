package com.cn21.android.k9ext.provider;

/*
 * K9 plugin status querying interface
 */
public interface Plugin {
    // get plugin's name
    String getName();

    // check if plugin is ready
    boolean isReady();

    // check if plugin has completed all jobs
    boolean isComplete();

    // give plugin some input to be processed.
    //  @data:      the input bytes
    //  @return the processed result of input.
    //  @note Exception is thrown on error.
    byte[] process(byte[] data) throws Exception;
}
