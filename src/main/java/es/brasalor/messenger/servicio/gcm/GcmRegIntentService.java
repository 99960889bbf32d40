/*
 * Fetches a GCM token for the sender ID held in resources on the IntentService worker thread,
 * hands it to two FuncionesGCM calls, and broadcasts the outcome locally with a "result" extra of
 * "ok" or "fail".
 */
package es.brasalor.messenger.servicio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import es.brasalor.messenger.R;
import es.brasalor.messenger.tareas.FuncionesGCM;

public class GcmRegIntentService extends IntentService {

    private static final String TAG = "GcmRegIntentService";
    private static final int MAXINTENTOS = 3;

    public GcmRegIntentService() {
        super("GcmRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Receivers must register for this resource-defined action string to learn the outcome.
        Intent registrationComplete = new Intent(getString(R.string.INTENT_GCM_REGID));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken(getString(R.string.GCM_SENDER_ID),
                    "GCM", null);
            Log.i(TAG, "GCM Registration Token received");

            FuncionesGCM.guardarIdGcmServidor(getApplicationContext(), token);
            FuncionesGCM.guardarRegistrationId(getApplicationContext(), token);
            registrationComplete.putExtra("result", "ok");

        } catch (Exception e) {
            // Any exception from getToken or from either FuncionesGCM call ends up here, so the
            // first call may already have run when the second fails.
            Log.d(TAG, "Failed to complete token refresh", e);
            // Clear the stored registration id
            SharedPreferences.Editor editor = prefs.edit();
            // The stored registration ID is blanked rather than removed.
            editor.putString(getString(R.string.GCM_REGISTRATION_ID), "");
            editor.apply();
            registrationComplete.putExtra("result", "fail");
        }
        // Notify that registration has completed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
