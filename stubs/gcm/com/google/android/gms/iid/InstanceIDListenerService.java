/*
 * STAND-IN for the Google Cloud Messaging client (com.google.android.gms.iid.InstanceIDListenerService),
 * which no package registry serves: a Service that calls onTokenRefresh each time it is started.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is never inspected here; the real service reads its command before calling
        // onTokenRefresh.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
