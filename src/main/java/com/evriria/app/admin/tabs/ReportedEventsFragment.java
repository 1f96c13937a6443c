/*
 * Shows a paged, swipe-refreshable list of reported events for an admin tab and opens the admin
 * action screen for a tapped event. Each resume or refresh zeroes the view model's eventsOffset
 * and asks it for events. Results come back on two LiveData streams: one hands the rows to setData
 * and the other to updateData. Every non-empty page arms a one-shot scroll listener that requests
 * the next page once the last row is visible, and an error stream shows its text only while the
 * list is empty.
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

public class ReportedEventsFragment extends Fragment implements OnReportedEventSelectionListener {

    /**
     * Argument key for the tab index; newInstance writes it and onCreate reads it back.
     */
    private static final String TAB_INDEX = "section_number";

    private AdminViewModel viewModel;
    private LinearLayoutManager manager;
    private LinearLayout loadingLayout;
    private TextView tvError;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    public AdminEventsRecyclerViewAdapter adapter;

    public static ReportedEventsFragment newInstance(int index) {
        ReportedEventsFragment fragment = new ReportedEventsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on every resume and again after each swipe refresh. eventsOffset is set to 0 before the
     * call, so the fetch is made with a cleared offset rather than the one left by the last page.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.eventsOffset = 0;
        viewModel.getReportedEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Koin supplies an AdminViewModel owned by this fragment; onResume, the observers and the
        // scroll listener all read this field.
        viewModel = ViewModelCompat.getViewModel(this, AdminViewModel.class);

        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getInt(TAB_INDEX);
        }
        viewModel.setIndex(index);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trending_placeholder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observers are registered before the views are bound. This works because LiveData
        // delivers only to an owner that is at least started, which happens after onViewCreated
        // returns, so the views exist by the first callback.
        initObservers();
        initViews(view);
    }

    private void initObservers() {
        viewModel.fetchedReportedEvents.observe(getViewLifecycleOwner(), events -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            if (events != null && !events.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setData(events);
                // This re-arms paging for the next page, replacing a listener still armed. The
                // listener removes itself after one request, so each arrived page allows one
                // further fetch.
                loadMore();
            }
            else {
                // An empty first page arms no scroll listener, so no further page is requested
                // until the next resume or refresh.
                adapter.setData(new ArrayList<>());
                recyclerView.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.you_have_no_events_yet);
            }
        });
        viewModel.fetchedMoreReportedEvents.observe(getViewLifecycleOwner(), events -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            if (events != null && !events.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.updateData(events);
                loadMore();
            }
            else if (adapter.getItemCount() == 0) {
                adapter.updateData(new ArrayList<>());
                recyclerView.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.you_have_no_events_yet);
            }
        });
        viewModel.eventError.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String error) {
                // A non-empty error stops the spinner and hides the loading view, but the text
                // replaces the list area only when no rows exist, so a failed page fetch keeps
                // earlier rows visible. Null or empty hides the error view.
                if (error != null && !error.isEmpty()) {
                    swipeContainer.setRefreshing(false);
                    loadingLayout.setVisibility(View.GONE);
                    if (adapter.getItemCount() <= 0) {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(error);
                    }
                }
                else {
                    tvError.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initViews(@NonNull View view) {
        loadingLayout = view.findViewById(R.id.loadingLayout);
        tvError = view.findViewById(R.id.txtError);
        swipeContainer = view.findViewById(R.id.swipeContainer);

        recyclerView = view.findViewById(R.id.list_recycler_view);
        // Tells RecyclerView that adapter changes do not change its own size, so updates skip
        // relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new AdminEventsRecyclerViewAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // After a one-second delay the refresh reuses onResume to reset the offset and refetch.
        // The spinner is cleared by the fetch and error observers.
        swipeContainer.setOnRefreshListener(
                () -> new Handler().postDelayed(this::onResume, 1000)
        );
    }

    private void loadMore() {
        // Clearing first keeps at most one paging listener attached at a time.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last visible row is the last item: with 20 items and position 19
                // visible, 20 <= 20 triggers. The listener removes itself before fetching, so
                // further scroll events before the page arrives send no duplicate requests.
                if (manager.getItemCount() <= manager.findLastVisibleItemPosition() + 1) {
                    recyclerView.removeOnScrollListener(this);
                    viewModel.getReportedEvents();
                }
            }
        });
    }

    /**
     * Opens AdminActionActivity with the tapped report and its creator's id under "userId", the
     * same key the messages tab uses for a message's author.
     */
    @Override
    public void onEventSelected(ReportedEvent reportedEvent) {
        Intent intent = new Intent(getActivity(), AdminActionActivity.class);
        intent.putExtra("reportedEvent", reportedEvent);
        intent.putExtra("userId", reportedEvent.getEventCreator());
        startActivity(intent);
    }
}
