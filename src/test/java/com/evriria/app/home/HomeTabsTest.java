/*
 * Checks that the hub for a registered user opens on the tab given by HOME_TAB_INDEX. It also
 * checks that the pager holds the list, trending, messages and me fragments at positions 0 to 3,
 * each with a created view.
 */
package com.evriria.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import backend.ServiceServer;

import com.evriria.AppTest;
import com.evriria.R;
import com.evriria.app.event.list.EventListFragment;
import com.evriria.app.me.MeFragment;
import com.evriria.app.messages.TabMessageFragment;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.trending.TabTrendingFragment;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTabsTest extends AppTest {

    @Test
    public void hubShowsItsFourTabsForRegisteredUser() {
        Gson gson = new Gson();
        // The server's account record is converted through JSON into the ProfileModel that is
        // saved as the local user.
        LocalData.User.saveUser(gson.fromJson(gson.toJson(ServiceServer.accountUser("REG-TOKEN-1")), ProfileModel.class));
        Prefs.getInstance().put("CURRENT_LAT", 48.85);
        Prefs.getInstance().put("CURRENT_LNG", 2.35);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("HOME_TAB_INDEX", 3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> true);
        ViewPager pager = home.findViewById(R.id.home_view_pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("user_registered", HomeActivity.userType);
        Class<?>[] tabs = {EventListFragment.class, TabTrendingFragment.class, TabMessageFragment.class, MeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            // instantiateItem returns the fragment already at a position or creates one, so each
            // position's class and view can be checked.
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            assertEquals(tabs[i], tab.getClass());
            assertNotNull(tab.getView());
        }
    }
}
