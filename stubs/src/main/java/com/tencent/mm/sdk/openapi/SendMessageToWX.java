// Old name of the WeChat open SDK's send-message request, which the app still uses in places: see
// com.tencent.mm.sdk.modelmsg.SendMessageToWX.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req extends com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req {
    }
}
