/*
 * Exercises the hub's trending tab: its Latest, Popular and Nearby pages, their paging and
 * pull-to-refresh, and a refresh started offline just before the hub is destroyed. Pages are child
 * fragments of TabTrendingFragment, told apart by their section_number argument. Helpers wait for
 * a page to exist and read its first card's event type to check order. After each load the test
 * waits for the background work that follows to drain, so counts are read on settled lists.
 */
package com.evriria.app.trending;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.ServiceServer;

import com.evriria.ObserverUtils;
import com.evriria.R;
import com.evriria.app.event.EventsBase;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.trending.placeholder.TrendingPlaceholderFragment;
import com.evriria.shared.data.Database;
import com.evriria.shared.tor.TorStatus;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class TrendingTest extends EventsBase {

    private static TabTrendingFragment tab(HomeActivity home) {
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TabTrendingFragment));
        return (TabTrendingFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TabTrendingFragment).findFirst().get();
    }

    /** The page of this tab number (1 Latest, 2 Popular, 3 Nearby), once it exists. */
    private static View page(TabTrendingFragment tab, int number) {
        // The page must both exist and have a view before it is returned.
        waitFor(() -> tab.getChildFragmentManager().getFragments().stream().anyMatch(f -> f.getArguments().getInt("section_number") == number && f.getView() != null));
        return tab.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("section_number") == number).findFirst().get().requireView();
    }

    /** Lets the proximity reports that follow a page go out and finish. */
    private static void settle() throws InterruptedException {
        tick(1000);
        // The sleep lets work started by the tick reach AsyncTask's shared pool before the pool is
        // checked for being idle.
        Thread.sleep(200);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && credentialsSent());
    }

    /** The type on the list's first card, once laid out ("" till then). */
    private static String first(RecyclerView rv) {
        rv.scrollToPosition(0);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        return h == null ? "" : ((TextView) h.itemView.findViewById(R.id.eventType)).getText().toString();
    }

    @Test
    public void leavingOfflineBeforeThePagesDelayedLoadsRunIsNoCrash() {
        signIn("REG-TOKEN-1");
        // The hub opens on tab index 1, where TabTrendingFragment lives. Latest's swipe listener
        // is read from its private mListener field and called with no active network. The hub is
        // then destroyed before a 10 s tick, so the page's delayed loads run after it is gone, and
        // the test passes if nothing throws.
        ActivityController<HomeActivity> hub = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("HOME_TAB_INDEX", 1)).setup();
        View latestPage = page(tab(hub.get()), 1);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(latestPage.findViewById(R.id.swipeContainer), "mListener").onRefresh();
        hub.pause().stop().destroy();
        tick(10_000);
    }

    @Test
    public void latestPopularAndNearbyPagesPageAndRefresh() throws Exception {
        Map<String, Object> me = ServiceServer.accountUser("REG-TOKEN-1"), other = ServiceServer.accountUser("REG-TOKEN-2");
        signIn("REG-TOKEN-1");
        long[] ids = new long[11];
        for (int i = 0; i < 11; i++) {
            // E0 to E10 step 0.005° north, from 40.425 to 40.475, except E3 at 40.4205, almost on
            // 40.42. The 2 ms sleep gives each event a distinct creation time, so Latest's order
            // is fixed with the newest, E10, first.
            ids[i] = create(other, "E" + i, 40.42 + (i == 3 ? 0.0005 : 0.005 * (i + 1)), -3.70, 0, System.currentTimeMillis());
            Thread.sleep(2);
        }
        // E5 is the only favourite, marked by both users, so it heads Popular.
        call(me, "addEventAsFavorite", null, "eventId", ids[5]);
        call(other, "addEventAsFavorite", null, "eventId", ids[5]);
        TabTrendingFragment tab = tab(home(1));
        View latestPage = page(tab, 1);
        RecyclerView latest = latestPage.findViewById(R.id.list_recycler_view), popular = page(tab, 2).findViewById(R.id.list_recycler_view);
        ObserverUtils.torObserver.post(TorStatus.DISABLED_BY_USER);
        // The first page holds 10 of the 11 events.
        waitFor(() -> latest.getAdapter().getItemCount() == 10 && first(latest).equals("E10"));
        waitFor(() -> popular.getAdapter().getItemCount() == 10 && first(popular).equals("E5"));

        settle();
        // Scrolling to the tenth card loads the next page, bringing the count to 11.
        latest.scrollToPosition(9);
        waitFor(() -> latest.getAdapter().getItemCount() == 11);
        settle();

        // E11 is the newest event. After the pull, Latest restarts at one page of 10 with E11
        // first.
        create(other, "E11", 40.421, -3.70, 0, System.currentTimeMillis());
        pull(latestPage);
        waitFor(() -> latest.getAdapter().getItemCount() == 10 && first(latest).equals("E11"));
        settle();

        ((TabLayout) tab.requireView().findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab index 2 is Nearby. E3, nearest to 40.42, must come first and be rated HIGH, while
        // E10, farthest north, is LOW.
        RecyclerView nearby = page(tab, 3).findViewById(R.id.list_recycler_view);
        tick(10_000);
        waitFor(() -> first(nearby).equals("E3"));
        assertEquals("HIGH", Database.allTrendingEventsDict.get(ids[3]).getEventRelevance());
        assertEquals("LOW", Database.allTrendingEventsDict.get(ids[10]).getEventRelevance());
    }
}
