// Replacement of the Yixin share SDK's callback interface (no registry serves the SDK), written
// from the app's calls.
package im.yixin.sdk.api;

public interface IYXAPICallbackEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
