// Replacement of the QQ open SDK's result listener (no registry serves the SDK), written from the
// app's calls.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
