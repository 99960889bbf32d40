package es.brasalor.messenger;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Play services, which Robolectric's device lacks: available unless a test says otherwise.
 */
@Implements(GooglePlayServicesUtil.class)
public class SombraPlayServices {
    public static int disponibilidad = ConnectionResult.SUCCESS;

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return disponibilidad;
    }
}
