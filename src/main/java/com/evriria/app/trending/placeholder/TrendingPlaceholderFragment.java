/*
 * Shows one trending feed as a paged list with pull-to-refresh, loading, empty and error states.
 * The tab number in the arguments picks the feed in TrendingPlaceholderViewModel. fetchEvents asks
 * for the next page at the view model's offset, while fetchEventsFromStart resets it. LiveData
 * observers fill the adapter, switch the visible state and arm a one-shot scroll listener that
 * loads the next page at the list end. Fetches also start from a delayed check on resume, the
 * static doRefresh flag and Tor status events from EventBus.
 */
package com.evriria.app.trending.placeholder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.event.EventViewModel;
import com.evriria.app.event.interfaces.OnEventActionListener;
import com.evriria.app.trending.placeholder.list.TrendingEventsRecyclerViewAdapter;
import com.evriria.app.unused.EventData;
import com.evriria.shared.location.ProximityTask;
import com.evriria.shared.tor.TorConstants;
import com.evriria.shared.tor.TorStatus;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class TrendingPlaceholderFragment extends Fragment implements OnEventActionListener {

    /**
     * Argument key holding the 1-based tab number that fetchEvents and fetchEventsFromStart send
     * to the view model.
     */
    private static final String TAB_INDEX = "section_number";
    /**
     * Static, so it is shared by all pages: whichever page resumes first clears it and does the
     * reload.
     */
    public static boolean doRefresh;
    public TrendingEventsRecyclerViewAdapter adapter;
    /**
     * Lets only the first fetchEvents call show the loading view; later page loads run without it.
     */
    private boolean isFirst = true;
    private LinearLayoutManager manager;
    private TrendingPlaceholderViewModel viewModel;
    private EventViewModel eventViewModel;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView recyclerView;
    private LinearLayout loadingLayout;
    private RelativeLayout tvErrorBox;
    private TextView tvError;

    /**
     * The index is expected to be 1 to 3; the view model maps 2 to popular, 3 to nearby and
     * anything else to latest.
     */
    public static TrendingPlaceholderFragment newInstance(int index) {
        TrendingPlaceholderFragment fragment = new TrendingPlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelCompat.getViewModel(this, TrendingPlaceholderViewModel.class);
        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel.class);
        if (getArguments() != null) getArguments().getInt(TAB_INDEX);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trending_placeholder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observers are registered before the views are looked up. This works because LiveData
        // delivers only once the view lifecycle is started, after initViews has set the adapter
        // and views.
        initObservers();
        initViews(view);
        // With no connection, posting the error makes the observer show it in place of the empty
        // list.
        if (!NetworkUtil.INSTANCE.isInternetAvailable()) {
            viewModel.errorMsg.postValue(getString(R.string.no_internet));
        }

        Button button = view.findViewById(R.id.section_label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.showToast("" + getArguments().getInt(TAB_INDEX));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume posts another check for 10 seconds later. It fetches only if the page is
        // still added, Tor is allowed and nothing has been loaded yet (offset 0), so it does
        // nothing once data has arrived.
        new Handler().postDelayed(() -> {
            if (isAdded() && TorConstants.isAllowed() && viewModel.offset == 0) {
                hideProgress();
                fetchEvents();
            }
        }, 10000);

        // A pending refresh request reloads from offset 0 with the swipe spinner showing.
        if (doRefresh) {
            doRefresh = false;
            swipeContainer.setRefreshing(true);
            fetchEventsFromStart();
        }
    }

    private void initObservers() {
        // First-page results replace the list. At 10 or more events a paging listener is armed a
        // second later; with, say, 9 events none is armed, so scrolling requests no further page.
        viewModel.getFetchedEvents().observe(getViewLifecycleOwner(), eventDataList -> {
            hideProgress();
            if (eventDataList != null && !eventDataList.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setData(eventDataList);
                if (eventDataList.size() >= 10)
                    new Handler().postDelayed(this::loadMore, 1000);
                startProximityTask();
            } else {
                adapter.setData(new ArrayList<>());
                showError(getString(R.string.you_have_no_events_yet));
            }
        });
        // Each non-empty extra page appends and re-arms paging. An empty page ends paging and
        // shows the empty message only when the list holds nothing.
        viewModel.getMoreFetchedEvents().observe(getViewLifecycleOwner(), eventDataList -> {
            hideProgress();
            if (eventDataList != null && !eventDataList.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.updateData(eventDataList);
                new Handler().postDelayed(this::loadMore, 1000);
                startProximityTask();
            } else {
                if (adapter.getItemCount() <= 0) {
                    adapter.updateData(new ArrayList<>());
                    showError(getString(R.string.you_have_no_events_yet));
                }
            }
        });
        // An error replaces the list only while it is empty; otherwise the current items stay
        // visible. A null or empty message just hides the error box.
        viewModel.errorMsg.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                hideProgress();
                if (s != null && !s.isEmpty()) {
                    if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() <= 0)
                        showError(s);
                    else hideProgress();
                } else {
                    tvErrorBox.setVisibility(View.GONE);
                }
            }
        });
        // Like and unlike notices carry the id as a string, which must parse as a long or
        // Long.parseLong throws.
        eventViewModel.eventLiked.observe(getViewLifecycleOwner(), s -> {
            adapter.updateEvent(Long.parseLong(s), true);
        });
        eventViewModel.eventUnLiked.observe(getViewLifecycleOwner(), s -> {
            adapter.updateEvent(Long.parseLong(s), false);
        });
    }

    /**
     * Looper.myLooper must be non-null, so this must run on a looper thread such as the main one
     * the observers use. After 500 ms it runs ProximityTask on the shared thread pool with the
     * current context.
     */
    private void startProximityTask() {
        new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> {
            ArrayList<Context> list = new ArrayList<>();
            list.add(getContext());
            new ProximityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
        }, 500);
    }

    /**
     * With items already shown, only the swipe spinner appears; with an empty list, the full
     * loading view replaces the list and error box.
     */
    private void showProgress() {
        if (adapter.getItemCount() > 0) {
            swipeContainer.setRefreshing(true);
        } else {
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            tvErrorBox.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every progress and error indicator and makes the list visible again.
     */
    private void hideProgress() {
        swipeContainer.setRefreshing(false);
        loadingLayout.setVisibility(View.GONE);
        tvErrorBox.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void showError(String msg) {
        tvErrorBox.setVisibility(View.VISIBLE);
        tvError.setText(msg);
        swipeContainer.setRefreshing(false);
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void initViews(View view) {
        loadingLayout = view.findViewById(R.id.group_loading);
        tvErrorBox = view.findViewById(R.id.tvErrorBox);
        tvError = view.findViewById(R.id.tvError);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        recyclerView = view.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new TrendingEventsRecyclerViewAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> new Handler().postDelayed(() -> { if (isAdded()) fetchEventsFromStart(); }, 1000));
    }

    /**
     * Requests the next page at the view model's current offset, so repeated calls continue paging
     * rather than reload. Offline, it shows the no-internet message in place of an empty list, or
     * as a toast when items exist.
     */
    private void fetchEvents() {
        if (NetworkUtil.INSTANCE.isInternetAvailable()) {
            if (isFirst) {
                isFirst = false;
                showProgress();
            }
            viewModel.getEvents(getArguments().getInt(TAB_INDEX));
        } else {
            hideProgress();
            swipeContainer.setRefreshing(false);
            if (adapter.getItemCount() == 0) {
                showError(getString(R.string.no_internet));
            } else {
                Util.showToast(R.string.no_internet);
            }
        }
    }

    /**
     * Resets the offset through getEventsFromStart, so the result arrives on the first-page
     * LiveData and replaces the list.
     */
    private void fetchEventsFromStart() {
        if (NetworkUtil.INSTANCE.isInternetAvailable()) {
            showProgress();
            viewModel.getEventsFromStart(getArguments().getInt(TAB_INDEX));
        } else {
            hideProgress();
            swipeContainer.setRefreshing(false);
            if (adapter.getItemCount() == 0) {
                showError(getString(R.string.no_internet));
            } else {
                Util.showToast(R.string.no_internet);
            }
        }
    }

    /**
     * Adds a scroll listener that fires once: when the last item becomes visible it removes itself
     * and fetches the next page. For example, with 20 items and position 19 visible, 20 <= 20
     * triggers it. The observers re-arm it after each non-empty page.
     */
    private void loadMore() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (manager.getItemCount() <= manager.findLastVisibleItemPosition() + 1) {
                    view.removeOnScrollListener(this);
                    hideProgress();
                    fetchEvents();
                }
            }
        });
    }


    @Override
    public void reportEvent(String id, int position) {
        eventViewModel.reportEvent(id);
    }

    @Override
    public void addFavouriteEvent(String id, int position) {
        eventViewModel.addEventAsFavorite(id);
    }

    @Override
    public void removeFavouriteEvent(String id, int position) {
        eventViewModel.removeEventAsFavorite(id);
    }

    /**
     * Opens the detail screen with the chosen event under the extra key "event".
     */
    @Override
    public void onEventSelected(EventData eventData) {
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("event", eventData);
        startActivity(intent);
    }

    /**
     * Delivered on the main thread, and only while registered between onStart and onStop. When the
     * status allows Tor, it fetches at the current offset; the progress views are cleared first
     * only if more than one item is listed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTorConnected(TorStatus status) {
        if (TorConstants.isAllowed(status)) {
            if (adapter.getItemCount() > 1) hideProgress();
            fetchEvents();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
