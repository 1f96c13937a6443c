/*
 * Answers fused-location calls from Robolectric's LocationManager, preferring its GPS fix over the
 * network one; each callback gets a GPS listener held in a static map until removed.
 */
package host;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services stand-in (runs only): the fused location provider lives in the Play services app,
 * which Robolectric lacks. This answers from Robolectric's LocationManager: availability and the last
 * location from its last known GPS or network fix, updates from the GPS fixes it is given
 * (ShadowLocationManager.simulateLocation).
 */
@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location last() {
        Location gps = manager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    @Implementation
    protected Task<LocationAvailability> getLocationAvailability() throws Exception {
        // status below 1000 is "available"
        Constructor<?> c = LocationAvailability.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return Tasks.forResult((LocationAvailability) c.newInstance(last() != null ? 0 : 1000, 0, 0, 0L, null));
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(last());
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = l -> callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        listeners.put(callback, listener);
        // Unlike Play services, this ignores the request's interval and priority and delivers
        // every GPS fix.
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
