package com.cn21.okjsbridge;

/** The JS bridge's completion callback: a native API method hands its answer to the page's JS callback. */
public interface CompletionHandler<T> {

    void complete(T retValue);
}
