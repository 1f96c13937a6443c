/*
 * Shows the me items in a RecyclerView and switches to an empty-state layout when there are none.
 * Row taps go to the collect, release or event-detail screens. Loads are asked of HomeViewModel on
 * swipe-to-refresh, on resume when the static eventCreated flag is set, and on EventBus posts
 * about Tor status or push messages. Results come back through the view model's LiveData, whose
 * observer reads the shared Database.allMeItemsList and passes it to the adapter, which copies it.
 * EventBus posts reach this fragment only between onStart and onStop.
 */
package com.evriria.app.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.home.HomeViewModel;
import com.evriria.app.reward.collect.CollectRewardActivity;
import com.evriria.app.reward.release.ReleaseRewardActivity;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.tor.TorConstants;
import com.evriria.shared.tor.TorStatus;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class MeFragment extends Fragment implements OnMeActionListener {

    private static final String ARG_ITEM_ID = "itemId";

    private long itemId = -1;

    private SwipeRefreshLayout swipeContainer;

    public TextView hiddenItemId;
    public ImageView meImage;
    public TextView meImageCaption;
    public TextView meMiddleDetailsLine1;
    public TextView meMiddleDetailsLine2;
    public TextView meMiddleDetailsLine3;
    public TextView meRightDetailsLine1;
    public TextView meRightDetailsLine2;

    private MeRecyclerViewAdapter viewAdapter;
    private HomeViewModel homeViewModel;
    private Context context;

    public RecyclerView recyclerView;
    public RelativeLayout noMeItemsLayout;
    /**
     * Static, so every instance shares it and it outlives any one fragment. Only getMeItems clears
     * it, and only when Tor use is allowed, so a blocked load leaves it set for the next onResume.
     */
    public static boolean eventCreated;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here and reused in onCreateView for the layout manager and the adapter,
        // which uses it for colour lookups.
        context = getActivity();

        // Koin scopes the view model to this fragment, so it lives across configuration changes
        // along with the fragment.
        homeViewModel = ViewModelCompat.getViewModel(this, HomeViewModel.class);

        // Observing here, before onCreateView has run, works because LiveData delivers to this
        // owner only once it is started. By then swipeContainer and viewAdapter exist.
        initObservers();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_me, container, false);

        hiddenItemId = view.findViewById(R.id.hidden_card_me_item_id);
        meImage = view.findViewById(R.id.card_me_image);
        meImageCaption = view.findViewById(R.id.card_me_item_type);
        meMiddleDetailsLine1 = view.findViewById(R.id.card_me_middle_details_line_1);
        meMiddleDetailsLine2 = view.findViewById(R.id.card_me_middle_details_line_2);
        meMiddleDetailsLine3 = view.findViewById(R.id.card_me_middle_details_line_3);
        meRightDetailsLine1 = view.findViewById(R.id.card_me_right_details_line_1);
        meRightDetailsLine2 = view.findViewById(R.id.card_me_right_details_line_2);

        // A pull waits one second on a main-thread Handler before loading. The spinner stops only
        // when the LiveData observer fires. Unlike getMeItems(), this path does not check
        // TorConstants.isAllowed and does not clear eventCreated.
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> new Handler().postDelayed(() -> homeViewModel.getMeItems(), 1000));

        recyclerView = view.findViewById(R.id.me_recycler_view);
        // Tells RecyclerView that adapter changes do not change its own size, so it need not lay
        // itself out again on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // This fragment is passed as the OnMeActionListener, so row taps come back to the onSelect
        // methods below.
        viewAdapter = new MeRecyclerViewAdapter(context, this);

        recyclerView.setAdapter(viewAdapter);

        noMeItemsLayout = view.findViewById(R.id.no_me_items_layout);

        return view;
    }




    @Override
    public void onResume() {
        super.onResume();
        // Waits ten seconds after each resume, then reloads only if eventCreated is set. The flag
        // is read when the delay ends, so a flag set during the wait still counts.
        new Handler().postDelayed(() -> { if(eventCreated) { getMeItems(); }}, 10000);
    }




    /**
     * Requests a reload only when TorConstants.isAllowed() returns true, and clears eventCreated
     * only in that case.
     */
    public void getMeItems() {
        if(TorConstants.isAllowed()) {
            homeViewModel.getMeItems();
            eventCreated = false;
        }
    }



    public void initObservers() {
        homeViewModel.fetchedMeItems.observe(this, meItems -> {
            // Stops the spinner on every delivery, whether or not a swipe started it.
            swipeContainer.setRefreshing(false);
            // Ignores the delivered value and reads Database.allMeItemsList instead, so the cast
            // needs that list to be an ArrayList at runtime. setData copies it, so later changes
            // to the shared list appear only after the next delivery.
            viewAdapter.setData((ArrayList<MeData>) Database.allMeItemsList);
            if (Database.allMeItemsList.isEmpty()) hasMeItems(false);
            else hasMeItems(true);
        });
    }



    /**
     * Exactly one of the list and the empty-state layout is visible. GONE, rather than INVISIBLE,
     * lets the visible one take the freed space.
     */
    public void hasMeItems(boolean hasMeItems) {
        if (hasMeItems) {
            recyclerView.setVisibility(View.VISIBLE);
            noMeItemsLayout.setVisibility(View.GONE);
        }
        else {
            recyclerView.setVisibility(View.GONE);
            noMeItemsLayout.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onSelectReceivePayment(MeData meData, MeRecyclerViewAdapter meRecyclerViewAdapter) {
        Intent collectRewardIntent = new Intent(getActivity(), CollectRewardActivity.class);
        // MeData is Parcelable, so this extra is written through writeToParcel and can be rebuilt
        // with CREATOR.
        collectRewardIntent.putExtra("meData", meData);
        startActivity(collectRewardIntent);
    }



    @Override
    public void onSelectReleaseBounty(MeData meData, MeRecyclerViewAdapter meRecyclerViewAdapter) {
        Intent releaseRewardIntent = new Intent(getActivity(), ReleaseRewardActivity.class);
        releaseRewardIntent.putExtra("meData", meData);
        // The eventId also goes along as its own long extra, beside the parcelled MeData.
        releaseRewardIntent.putExtra("eventId", meData.getEventId());
        startActivity(releaseRewardIntent);
    }



    @Override
    public void onSelectEventFromMe(long eventId) {
        // Reads the event from Prefs under the key "event-" plus the id, for example "event-42",
        // rather than building it from the me item.
        EventData eventData = Prefs.getInstance().getObject("event-" + eventId, EventData.class);
        Intent eventDetailIntent = new Intent(getActivity(), EventDetailActivity.class);
        eventDetailIntent.putExtra("event", eventData);
        startActivity(eventDetailIntent);
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTorConnected(TorStatus torStatus) {
        // Checks the posted status, while onMessageEvent asks TorConstants for the current one.
        // ThreadMode.MAIN keeps the view-model call on the UI thread. Neither handler clears
        // eventCreated.
        if(TorConstants.isAllowed(torStatus)) homeViewModel.getMeItems();
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseActivity.PushMeEvent event) {
        if(TorConstants.isAllowed()) homeViewModel.getMeItems();
    }



    @Override
    public void onStart() {
        super.onStart();
        // Registers only while started, so posts do not reach a stopped fragment. This call must
        // stay paired with the unregister in onStop, because EventBus rejects a second
        // registration of the same subscriber.
        EventBus.getDefault().register(this);
    }



    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
