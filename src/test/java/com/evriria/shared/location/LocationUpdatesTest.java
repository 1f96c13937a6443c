/*
 * Robolectric test that a GPS fix from the shadow LocationManager ends up in Prefs under
 * CURRENT_LAT and CURRENT_LNG and in LocalData's saved user coordinates. It binds
 * EvririaAppService by hand, turns location updates on, starts GetStartedActivity, then simulates
 * the fix and polls Prefs. The After step turns updates off again.
 */
package com.evriria.shared.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.evriria.AppTest;
import com.evriria.app.onboard.GetStartedActivity;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationUpdatesTest extends AppTest {

    @After
    public void stopUpdates() {
        // The flag is set through a static call, so turning it off here keeps it from carrying
        // into later tests.
        LocUtils.setRequestLocationUpdates(false);
    }

    @Test
    public void locationFixReachesTheScreensReceiverAndIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // the system's part of binding: the service is created and hands over its binder
        Intent bind = new Intent(app, EvririaAppService.class);
        EvririaAppService service = Robolectric.buildService(EvririaAppService.class, bind).create().get();
        // Robolectric does not create bound services on its own; registering this component and
        // binder makes a bindService for this intent connect to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        LocUtils.setRequestLocationUpdates(true);
        Robolectric.buildActivity(GetStartedActivity.class).setup();
        waitFor(() -> true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        // Set next to the wall time because a Location without an elapsed-realtime stamp is not
        // complete by Location.isComplete.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Only the longitude is polled; the latitude asserts below assume it was written by then.
        // The exact == compare needs 2.3522 to come back bit for bit.
        waitFor(() -> Prefs.getInstance().getDouble("CURRENT_LNG", 0) == 2.3522);
        assertEquals(48.8566, Prefs.getInstance().getDouble("CURRENT_LAT", 0), 0);
        assertEquals(48.8566, LocalData.User.getSavedLat(), 0);
        assertEquals(2.3522, LocalData.User.getSavedLng(), 0);
    }
}
