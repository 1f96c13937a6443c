/*
 * Shows the user's private chat threads in a list and turns view-model results into screen
 * changes. Fetched threads fill the adapter. Accepted requests, started chats and notification
 * taps fetch a profile, which then opens a chat screen. Deletions and refresh signals clear the
 * list and fetch it again. A thread fetch runs on swipe, ten seconds after each resume, on a Tor
 * status event and on a new chat request. All of these except the swipe go through the
 * TorConstants.isAllowed gate. One Progress dialog field is shown before each request and
 * dismissed by whichever observer receives the result.
 */
package com.evriria.app.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.messages.chat.PrivateChatActivity;
import com.evriria.app.messages.model.ChatThreadUI;
import com.evriria.app.profile.data.ProfileModel;
import com.evriria.shared.base.BaseViewModel;
import com.evriria.shared.tor.TorConstants;
import com.evriria.shared.tor.TorStatus;
import com.evriria.shared.utils.Progress;
import com.evriria.shared.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tapadoo.alerter.Alerter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.androidx.viewmodel.compat.SharedViewModelCompat;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;

/**
 * The adapter calls back into the OnThreadClickListener methods below when a row, its event label,
 * its delete control or its request buttons are tapped.
 */
public class TabMessageFragment extends Fragment implements OnThreadClickListener {
    private RecyclerView recyclerView;
    private ChatThreadsAdapter viewAdapter;
    private LinearLayout loadingLayout;
    private TextView tvError;
    private RelativeLayout tvErrorBox;
    private PrivateMessageViewModel viewModel;
    private BaseViewModel baseViewModel;
    private FloatingActionButton fabStartChat;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Starts false and is only ever set to literals, so unboxing it never fails. It becomes true
     * once a chat screen is opened from a fetched profile. Every user-driven path that leads to a
     * profile fetch sets it back to false first.
     */
    private Boolean notificationIntentHandled = false;

    /**
     * Holds only the most recently shown dialog, since each new request overwrites it. It stays
     * null until the first request, which is why every dismiss is null-checked.
     */
    private Progress progress;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.tab_messages_fragment, container, false);
        // These views must be found before setListAdapter, because it attaches a click listener to
        // fabStartChat.
        loadingLayout = rootView.findViewById(R.id.loading_view);
        tvError = rootView.findViewById(R.id.tv_error);
        tvErrorBox = rootView.findViewById(R.id.tvErrorBox);
        fabStartChat = rootView.findViewById(R.id.fab_start_conversation);
        swipeContainer = rootView.findViewById(R.id.swipeContainer);

        setListAdapter(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first view model is scoped to this fragment; the second is shared through the host,
        // which lets chat-request signals from outside reach this list. Both must exist before
        // initObserver subscribes to them.
        viewModel = ViewModelCompat.getViewModel(this, PrivateMessageViewModel.class);
        baseViewModel = SharedViewModelCompat.getSharedViewModel(this, BaseViewModel.class);
        initObserver();
        swipeContainer.setOnRefreshListener(() -> {
            // Calls the view model directly, one second later. The spinner keeps turning until
            // threadsFetched, refreshAdapter or chatDeleted turns it off.
            new Handler().postDelayed(() -> {
                viewModel.getPrivateThreads();
            }, 1000);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts a fresh fetch 10 * 1000 = 10,000 ms later, through the Tor gate.
        new Handler().postDelayed(() -> {
            getThreads();
        }, 10 * 1000);
    }

    private void initObserver() {
        // The spinner and loading view are hidden for any value, but rows are replaced only on
        // true. On false or null the old rows stay, and the empty box depends on whatever count
        // remains: 0 rows shows it, 1 or more hides it.
        viewModel.threadsFetched.observe(getViewLifecycleOwner(), fetched -> {
            swipeContainer.setRefreshing(false);
            loadingLayout.setVisibility(View.GONE);
            if (fetched != null && fetched) {
                viewAdapter.update(viewModel.chatThreads.getValue());
                viewAdapter.notifyDataSetChanged();
            }
            if (viewAdapter.getItemCount() < 1) {
                tvErrorBox.setVisibility(View.VISIBLE);
            } else {
                tvErrorBox.setVisibility(View.GONE);
            }
        });
        viewModel.requestSent.observe(getViewLifecycleOwner(), message -> {
            if (message != null && !message.isEmpty()) {
                // Null or empty messages are ignored. The alert has no timeout and stays until it
                // is swiped away.
                Alerter.create(getActivity())
                        .setTitle(R.string.chat_request)
                        .setTitleAppearance(R.style.AlertTitle)
                        .setText(message)
                        .setTextAppearance(R.style.AlertBody)
                        .setBackgroundColorRes(R.color.colorAccent)
                        .setIcon(R.mipmap.ic_report_icon)
                        .setIconColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                        .enableInfiniteDuration(true)
                        .enableSwipeToDismiss()
                        .show();
            }
        });

        viewModel.requestAccepted.observe(getViewLifecycleOwner(), userId -> {
            if (userId != null && !userId.isEmpty()) {
                // Accepting a request only fetches the other user's profile; the profileFetched
                // observer below then opens the chat.
                viewModel.fetchProfile(userId);
            }
        });

        // LiveData replays its last value to a new view observer. The flag stops that replay from
        // reopening the chat; each new fetch asked for by the user clears it.
        viewModel.profileFetched.observe(getViewLifecycleOwner(), fetched -> {
            if (fetched != null && fetched) {
                if (!notificationIntentHandled) {
                    ProfileModel profileModel = viewModel.fetchedProfile.getValue();
                    Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
                    // Falls back to the user id when the name is null or empty, so a profile with
                    // name "" gets its id as the title.
                    String title = profileModel.getName() != null && !profileModel.getName().isEmpty() ? profileModel.getName() : profileModel.getUserId();
                    intent.putExtra("img_url", profileModel.getImageUrl());
                    intent.putExtra("user_handle", profileModel.getUserId());
                    intent.putExtra("title", title);
                    // True only when the user type matches "user_registered", ignoring case.
                    intent.putExtra("is_reg_user", profileModel.getUserType().equalsIgnoreCase("user_registered"));
                    if (progress != null)
                        progress.dismiss();
                    notificationIntentHandled = true;
                    startActivity(intent);
                }
            } else {
                // A failed or null result still closes the progress dialog, but no chat is opened.
                if (progress != null)
                    progress.dismiss();
            }
        });

        viewModel.refreshAdapter.observe(getViewLifecycleOwner(), refresh -> {
            swipeContainer.setRefreshing(false);
            // The list is cleared and the loading view shown before refetching. If the Tor gate
            // blocks the fetch, the loading view stays until a later threadsFetched arrives.
            viewAdapter.reset();
            loadingLayout.setVisibility(View.VISIBLE);
            if (progress != null)
                progress.dismiss();
            getThreads();
        });

        viewModel.chatDeleted.observe(getViewLifecycleOwner(), chatDeleted -> {
            swipeContainer.setRefreshing(false);
            // Handled the same way as refreshAdapter: clear, show loading, dismiss the delete
            // progress, then refetch.
            viewAdapter.reset();
            loadingLayout.setVisibility(View.VISIBLE);
            if (progress != null)
                progress.dismiss();
            getThreads();
        });

        baseViewModel.newChatRequest.observe(getViewLifecycleOwner(), aBoolean -> {
            // Only a true value triggers a fetch; false and null are ignored.
            if (aBoolean != null && aBoolean) {
                getThreads();
            }
        });

        baseViewModel.chatRequestDeclined.observe(getViewLifecycleOwner(), message -> {
            if (message != null && !message.isEmpty()) {
                Alerter.create(getActivity())
                        .setTitle(R.string.chat_request)
                        .setText(message)
                        .setTitleAppearance(R.style.AlertTitle)
                        .setTextAppearance(R.style.AlertBody)
                        .setBackgroundColorRes(R.color.colorAccent)
                        .setIcon(R.drawable.ic_cancel_request)
                        .setIconColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary))
                        .enableInfiniteDuration(true)
                        .enableSwipeToDismiss()
                        .show();
            }
        });
    }

    private void getThreads() {
        // Every automatic fetch passes through this gate; when it is closed, nothing is requested.
        if (TorConstants.isAllowed()) {
            viewModel.getPrivateThreads();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setListAdapter(View parentView) {
        recyclerView = parentView.findViewById(R.id.chat_threads_recycler_view);
        // The adapter is created once per fragment instance and kept across view re-creation, so a
        // rebuilt view shows the old rows until the next fetch.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (viewAdapter == null) {
            viewAdapter = new ChatThreadsAdapter(this);
        }
        recyclerView.setAdapter(viewAdapter);
        fabStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard up before the sheet opens. The sheet itself is posted to run
                // after this click has finished.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                new Handler().post(() -> {
                    showStartChatDialog();
                });
            }
        });
    }

    @Override
    public void onThreadClick(ChatThreadUI threadUI) {
        Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
        intent.putExtra("event_id", threadUI.getChatValue().getEventId());
        intent.putExtra("img_url", threadUI.getChatValue().getOtherUserImageUrl());
        intent.putExtra("is_reg_user", threadUI.getChatValue().getOtherUserType().equalsIgnoreCase("user_registered"));
        // The other party is whichever side of the thread is not the signed-in user. If the
        // thread's userId is the current user, the handle is replyToUserId; otherwise it is
        // userId.
        if (threadUI.getChatValue().getUserId().equals(HomeActivity.userId)) {
            intent.putExtra("user_handle", threadUI.getChatValue().getReplyToUserId());
        } else {
            intent.putExtra("user_handle", threadUI.getChatValue().getUserId());
        }
        intent.putExtra("title", threadUI.getTitle());
        startActivity(intent);
    }

    @Override
    public void onEventTypeClick(String eventId) {
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        // The id travels as a string but is passed as a long. A non-numeric value makes parseLong
        // throw NumberFormatException.
        intent.putExtra("eventId", Long.parseLong(eventId));
        startActivity(intent);
    }

    @Override
    public void onDeleteClick(String userId) {
        // Nothing is deleted unless the user confirms. The progress shown on confirm is closed by
        // the chatDeleted observer.
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(getString(R.string.delete_chat))
                .setMessage(getString(R.string.delete_chat_msg))
                .setNegativeButton(R.string.no_text, null)
                .setPositiveButton(R.string.yes_text, (dialog, which) -> {
                    progress = Progress.show(getChildFragmentManager(), getString(R.string.deleting_chat), getString(R.string.wait_chat_delete));
                    viewModel.deleteChatThread(userId);
                }).create().show();
    }

    @Override
    public void onRequestClick(String action, String userId) {
        progress = Progress.show(getChildFragmentManager(), getString(R.string.responding_request), getString(R.string.responding_request_msg));
        // Cleared so that, if this response leads to a profile fetch, the chat screen can open
        // once.
        notificationIntentHandled = false;
        viewModel.respondToMessageRequest(action, userId);
    }

    private void showStartChatDialog() {
        View modalBottomSheet = View.inflate(getActivity(), R.layout.new_chat_dialog, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), R.style.AppBottomSheetDialogThemePrimary);
        dialog.setContentView(modalBottomSheet);
        // The behavior belongs to the sheet container that BottomSheetDialog wraps around the
        // content, so setContentView must come first.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) modalBottomSheet.getParent());

        EditText editText = modalBottomSheet.findViewById(R.id.edit_text);
        AppCompatButton btnStart = modalBottomSheet.findViewById(R.id.btn_start_chat);
        btnStart.setOnClickListener(v -> {
            // Only a truly empty field is rejected; the text is not trimmed, so spaces pass.
            // Hiding the sheet goes through the callback below, which also dismisses the dialog.
            if (!editText.getText().toString().isEmpty()) {
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                hideKeyboardFrom(getActivity(), editText);
                progress = Progress.show(getChildFragmentManager(), getString(R.string.loading_chat), getString(R.string.loading_chat_msg));
                notificationIntentHandled = false;
                viewModel.requestForPrivateMessages(editText.getText().toString());
            } else {
                Util.showToast(R.string.add_id_to_chat);
            }
        });


        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Both collapsing and hiding close the keyboard. Only hiding dismisses the dialog,
                // so a collapsed sheet stays open.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hideKeyboardFrom(getActivity(), editText);
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dialog.dismiss();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        dialog.show();
        // Set after show(), once the dialog's window exists, so the layout resizes around the
        // keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        editText.requestFocus();
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The sheet starts collapsed and is expanded on a later pass of the main loop, after
        // show() has run. Focus is requested again there, after the expand.
        new Handler().post(() -> {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            editText.requestFocus();
        });
    }

    /**
     * Hides whatever keyboard is attached to the given view's window. The view has to be attached
     * for its window token to match.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTorConnected(TorStatus status) {
        // Checks the status carried by the event itself, then runs the normal gated fetch.
        // ThreadMode.MAIN delivers it on the main thread, so views can be touched.
        if (TorConstants.isAllowed(status)) {
            getThreads();
        }
    }

    /**
     * Must be called after onViewCreated, because viewModel is assigned there. A null id is
     * ignored, and the flag is cleared so the fetched profile opens a chat.
     */
    public void handleNotificationIntent(String userId) {
        if (userId != null) {
            notificationIntentHandled = false;
            viewModel.fetchProfile(userId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so Tor events are received only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
