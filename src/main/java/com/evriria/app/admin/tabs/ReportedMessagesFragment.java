/*
 * Lists reported messages for an admin tab, page by page, and opens the admin action screen for a
 * tapped message. onResume, which a swipe refresh also calls, zeroes messagesOffset and asks the
 * view model for messages. The fetchedMessages stream goes to setData, fetchedMoreMessages goes to
 * updateData, and msgError reports failures. Paging is driven by a scroll listener that loadMore
 * re-arms after every non-empty page.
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
import com.evriria.app.admin.ReportedMessage;
import com.evriria.app.admin.action.AdminActionActivity;
import com.evriria.app.admin.list.AdminMessagesRecyclerViewAdapter;
import com.evriria.app.admin.list.OnMessageSelectionListener;

import java.util.ArrayList;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class ReportedMessagesFragment extends Fragment implements OnMessageSelectionListener {

    /**
     * Bundle key holding the tab index passed to newInstance.
     */
    private static final String TAB_INDEX = "section_number";

    private AdminViewModel viewModel;
    private LinearLayoutManager manager;
    private LinearLayout loadingLayout;
    private TextView tvError;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    public AdminMessagesRecyclerViewAdapter adapter;

    public static ReportedMessagesFragment newInstance(int index) {
        ReportedMessagesFragment fragment = new ReportedMessagesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAB_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Zeroing messagesOffset comes before getReportedMessages, so each resume or refresh requests
     * with a cleared offset.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.messagesOffset = 0;
        viewModel.getReportedMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved in onCreate because onResume, the observers and the scroll listener all read
        // this field.
        viewModel = ViewModelCompat.getViewModel(this, AdminViewModel.class);

        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getInt(TAB_INDEX);
        }
        // Missing arguments leave the index at 0.
        viewModel.setIndex(index);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trending_placeholder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer lambdas read views that initViews sets afterwards; they first run only once
        // the view lifecycle is started, after this method returns.
        initObservers();
        initViews(view);
    }

    private void initObservers() {
        viewModel.fetchedMessages.observe(getViewLifecycleOwner(), messages -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            if (messages != null && !messages.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setData(messages);
                // This arms a one-shot scroll listener in place of any still armed, so each page
                // that arrives allows exactly one further page request.
                loadMore();
            }
            else {
                // With nothing to show no scroll listener is armed, so the next request waits for
                // a resume or refresh.
                adapter.setData(new ArrayList<>());
                recyclerView.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.you_have_no_events_yet);
            }
        });
        viewModel.fetchedMoreMessages.observe(getViewLifecycleOwner(), messages -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            if (messages != null && !messages.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                adapter.updateData(messages);
                loadMore();
            }
            else if (adapter.getItemCount() == 0) {
                adapter.updateData(new ArrayList<>());
                recyclerView.setVisibility(View.GONE);
                tvError.setVisibility(View.VISIBLE);
                tvError.setText(R.string.you_have_no_events_yet);
            }
        });
        viewModel.msgError.observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String error) {
                // Errors show as text only over an empty list; with rows present the spinner and
                // loading view are cleared but the rows stay. A null or empty value hides the
                // error text.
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
        recyclerView.setHasFixedSize(true);
        manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        adapter = new AdminMessagesRecyclerViewAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Refresh waits one second on a Handler bound to the main thread's looper, then calls
        // onResume to reset the offset and refetch; the observers end the spinner.
        swipeContainer.setOnRefreshListener(
                () -> new Handler().postDelayed(this::onResume, 1000)
        );
    }

    private void loadMore() {
        // Dropping old listeners keeps a single pending page trigger.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True once the last visible position plus one reaches the item count, e.g. 15
                // items with position 14 visible gives 15 <= 15. Removing the listener before
                // fetching blocks repeat requests from further scroll events.
                if (manager.getItemCount() <= manager.findLastVisibleItemPosition() + 1) {
                    recyclerView.removeOnScrollListener(this);
                    viewModel.getReportedMessages();
                }
            }
        });
    }

    @Override
    public void onMessageSelected(ReportedMessage reportedMessage) {
        Intent intent = new Intent(getActivity(), AdminActionActivity.class);
        intent.putExtra("reportedMessage", reportedMessage);
        // The message author's id is passed as "userId" for the action screen.
        intent.putExtra("userId", reportedMessage.getUserId());
        startActivity(intent);
    }
}
