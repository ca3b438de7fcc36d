// Old name of the WeChat open SDK's file content, which the app still uses in places: the served
// open SDK's class.
package com.tencent.mm.sdk.modelmsg;

public class WXFileObject extends com.tencent.mm.opensdk.modelmsg.WXFileObject {

    public WXFileObject(String filePath) {
        super(filePath);
    }
}
