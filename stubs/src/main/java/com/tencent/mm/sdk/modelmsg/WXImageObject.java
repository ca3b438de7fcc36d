// Old name of the WeChat open SDK's image content, which the app still uses in places: the served
// open SDK's class.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject extends com.tencent.mm.opensdk.modelmsg.WXImageObject {
}
