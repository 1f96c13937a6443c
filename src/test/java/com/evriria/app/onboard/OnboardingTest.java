package com.evriria.app.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.BountyApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OnboardingTest extends AppTest {

    @Test
    public void launchShowsGetStartedForNewUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BountyApp);
        Robolectric.buildActivity(SplashActivity.class).setup();
        GetStartedActivity started = next(GetStartedActivity.class);
        assertEquals(View.VISIBLE, started.findViewById(R.id.activity_first_time_layout).getVisibility());
    }
}
