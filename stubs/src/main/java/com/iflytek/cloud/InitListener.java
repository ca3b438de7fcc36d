// Replacement of the speech SDK's init callback (no registry serves the SDK), written from the
// app's calls: code 0 is success, anything else an SDK error code.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
