/*
 * STAND-IN for the Google Cloud Messaging client (com.google.android.gms.gcm.GcmListenerService),
 * which no package registry serves. A push reaches the app here as a start intent: its extras (the
 * push data, with "from") go to onMessageReceived on a worker thread, as the real client does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every start intent is treated as a received message here; the real client also
                // handles deleted-message and send events through their own callbacks.
                Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                onMessageReceived(data.getString("from"), data);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
