/*
 * Shows the events for manual refund as a paged list with pull-to-refresh, and opens the admin
 * action screen for a tapped event. Each resume resets the payments offset and fetches the first
 * page. The first-page observer replaces the adapter's data and arms a one-shot scroll listener,
 * which fetches the next page once the last item is visible. The more-pages observer appends that
 * page and re-arms the listener. An empty further page leaves no listener armed, so paging stops
 * until the next refresh. An error shows its text only when the list is empty.
 */
package com.evriria.app.admin.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.R;
import com.evriria.app.admin.action.AdminActionActivity;
import com.evriria.app.admin.data.ReportedEvent;
import com.evriria.app.admin.list.AdminEventsRecyclerViewAdapter;
import com.evriria.app.admin.list.OnReportedEventSelectionListener;

import java.util.ArrayList;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class ReportedEventsForPaymentsFragment extends Fragment implements OnReportedEventSelectionListener {

    /**
     * Obtained in onCreate before any view exists, because the observers and the scroll listener
     * rely on it.
     */
    private AdminViewModel viewModel;
    private SwipeRefreshLayout swipeContainer;
    private LinearLayoutManager manager;
    private RecyclerView recyclerView;
    public AdminEventsRecyclerViewAdapter adapter;
    private TextView tvError;
    private LinearLayout loadingLayout;


    /**
     * The fragment argument representing the section number for this
     * fragment.
     */
    private static final String TAB_INDEX = "section_number";

    /**
     * The framework needs an empty constructor to recreate the fragment. The tab index travels in
     * the arguments instead.
     */
    public ReportedEventsForPaymentsFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ReportedEventsForPaymentsFragment newInstance(int index) {
        ReportedEventsForPaymentsFragment fragment = new ReportedEventsForPaymentsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to 0 makes the result arrive on fetchedPaymentEvents, so each resume and each
        // refresh rebuilds the list from the first page.
        viewModel.paymentsOffset = 0;
        viewModel.getAllRecordsForManualRefund();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Koin resolves the view model for this fragment. The tab index defaults to 0 when no
        // arguments were given.
        viewModel = ViewModelCompat.getViewModel(this, AdminViewModel.class);
        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getInt(TAB_INDEX);
        }
        viewModel.setIndex(index);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trending_placeholder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers are registered before the views are found. This works because LiveData
        // delivers to the view lifecycle owner only once it has started, which is after this
        // method returns.
        initObservers();
        initViews(view);
    }

    private void initObservers() {

        viewModel.fetchedPaymentEvents.observe(getViewLifecycleOwner(), events -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            // An empty or null first page clears the adapter and shows the no-events text in place
            // of the list.
            if (events == null || events.isEmpty()) {
                adapter.setData(new ArrayList<>());
                recyclerView.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.you_have_no_events_yet);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setData(events);
                // Paging is armed only when the first page had rows.
                loadMore();
            }
        });

        viewModel.fetchedMorePaymentEvents.observe(getViewLifecycleOwner(), events -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            if (events == null || events.isEmpty()) {
                // An empty further page means there are no more rows. The message appears only
                // when nothing was loaded at all; otherwise the list stays as it is and no
                // listener is re-armed.
                if (adapter.getItemCount() == 0) {
                    adapter.updateData(new ArrayList<>());
                    recyclerView.setVisibility(View.GONE);
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(R.string.you_have_no_events_yet);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.updateData(events);
                loadMore();
            }
        });

        viewModel.paymentError.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String error) {
                // A null or empty value just hides the error text.
                if (error != null && !error.isEmpty()) {
                    swipeContainer.setRefreshing(false);
                    loadingLayout.setVisibility(View.GONE);
                    // An error leaves an already filled list on screen and shows its text only
                    // when the adapter is empty.
                    if (adapter.getItemCount() <= 0) {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(error);
                    }
                } else
                    tvError.setVisibility(View.GONE);
            }
        });
    }

    private void initViews(View view) {
        loadingLayout = view.findViewById(R.id.lay_loading);
        tvError = view.findViewById(R.id.tvError);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        recyclerView = view.findViewById(R.id.list_recycler_view);
        recyclerView.setHasFixedSize(true);

        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);

        adapter = new AdminEventsRecyclerViewAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reruns onResume after a 1000 ms delay, which resets the offset and
        // reloads the first page. The spinner stops when a result or an error arrives.
        swipeContainer.setOnRefreshListener(() -> new Handler().postDelayed(() -> onResume(), 1000));
    }

    /**
     * Adds a one-shot listener in place of any still armed. When the last item shows, it removes
     * itself and requests the next page. The next non-empty page adds a new listener.
     */
    private void loadMore() {
        // Clearing first keeps at most one listener armed, so a single scroll cannot start several
        // fetches.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = manager.getItemCount();
                int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                // With 20 items the last position is 19, so 20 <= 20 fires. The listener is
                // removed before fetching, so further scroll events do not request the same page
                // again.
                if (totalItemCount <= (lastVisibleItemPosition + 1)) {
                    recyclerView.removeOnScrollListener(this);
                    viewModel.getAllRecordsForManualRefund();
                }
            }
        });

    }

    @Override
    public void onEventSelected(ReportedEvent eventData) {
        final Intent intent = new Intent(getActivity(), AdminActionActivity.class);
        // The whole event goes into the intent under reportedEvent, and its creator under userId,
        // for the action screen to read.
        intent.putExtra("reportedEvent", eventData);
        intent.putExtra("userId", eventData.getEventCreator());
        startActivity(intent);
    }
}
