// Old name of the WeChat open SDK's web page content, which the app still uses in places: the
// served open SDK's class.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject extends com.tencent.mm.opensdk.modelmsg.WXWebpageObject {
}
