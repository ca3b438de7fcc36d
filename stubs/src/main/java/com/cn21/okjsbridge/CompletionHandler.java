// Replacement of the JS bridge library's completion callback (no registry serves the library),
// written from the app's calls: a native API method hands its answer to the page's JS callback.
package com.cn21.okjsbridge;

public interface CompletionHandler<T> {

    void complete(T retValue);
}
