/*
 * Reacts to an Instance ID token refresh by logging it and starting GcmRegIntentService, which
 * fetches the new token and passes it on for storage.
 */
package es.brasalor.messenger.servicio.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmIdListenerService  extends InstanceIDListenerService {

    private static final String TAG = "GcmIdListenerService";

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token.
        Log.w(TAG, "onTokenRefresh");
        Intent intentRegGcm = new Intent(this, GcmRegIntentService.class);
        startService(intentRegGcm);
    }

}
