// Replacement of the mail engine's PushService, written from the app's calls: the engine keeps no push connections, so a start request only ends the service.
package com.fsck.k9.service;

import android.app.Service;
import android.content.Intent;

public class PushService extends CoreService {
    @Override public int startService(Intent intent, int startId) { stopSelf(startId); return Service.START_NOT_STICKY; }
}
