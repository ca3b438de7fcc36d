// Old name of the WeChat open SDK's API, which the app still uses in places: forwards to the
// served open SDK (com.tencent.mm.opensdk), so an instance is also an open SDK IWXAPI.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI extends com.tencent.mm.opensdk.openapi.IWXAPI {
}
