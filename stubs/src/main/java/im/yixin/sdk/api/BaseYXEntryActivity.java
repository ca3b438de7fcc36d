// Replacement of the Yixin share SDK's callback activity base (no registry serves the SDK),
// written from the app's calls: hands the intent Yixin started it with to the API, and closes
// when the intent carries nothing to handle.
package im.yixin.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseYXEntryActivity extends Activity implements IYXAPICallbackEventHandler {

    protected abstract IYXAPI getIYXAPI();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (!getIYXAPI().handleIntent(intent, this)) {
            finish();
        }
    }
}
