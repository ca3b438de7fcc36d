// Old name of the WeChat open SDK's message, which the app still uses in places: see
// com.tencent.mm.sdk.modelmsg.WXMediaMessage.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage extends com.tencent.mm.sdk.modelmsg.WXMediaMessage {
}
