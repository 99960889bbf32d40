/*
 * Every check returns the static field and ignores the context; the real method inspects the
 * installed Play services.
 */
package es.brasalor.messenger;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services, which Robolectric's device lacks: a shadow that
 * reports them available unless a test sets another result.
 */
@Implements(GooglePlayServicesUtil.class)
public class SombraPlayServices {
    public static int disponibilidad = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return disponibilidad;
    }
}
