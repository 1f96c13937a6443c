/*
 * Runs a chat screen with one other user. It reads that user's handle, the event id, an avatar
 * address and a title from the launching Intent, shows the messages fetched by
 * PrivateMessageViewModel in a ChatAdapter, and sends typed text through the same view model.
 * onCreate must run setupToolbar first, because it fills userId and imgUrl; initViews then builds
 * the adapter with imgUrl, and getChatMessages is called with userId. Results come back only
 * through three LiveData observers. While the screen is started, it also listens on the default
 * EventBus and fetches the latest messages when a new-chat event arrives.
 */
package com.evriria.app.messages.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.messages.PrivateMessageViewModel;
import com.evriria.app.unused.PrivateMessageRequestModel;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class PrivateChatActivity extends BaseActivity implements View.OnClickListener {

    private String userId;
    private int eventId;
    private boolean isRegUser;

    private String imgUrl;
    private EditText messageField;
    private LinearLayout loadingLayout;
    private ContentLoadingProgressBar senderProgress;
    private TextView tvError;
    private RecyclerView recyclerView;
    private ChatAdapter viewAdapter;
    private ImageButton sendButton;

    private PrivateMessageViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = ViewModelCompat.getViewModel(this, PrivateMessageViewModel.class);
        setContentView(R.layout.activity_private_chat);

        setupToolbar();
        initViews();
        initObserver();
        viewModel.getChatMessages(userId);
    }

    private void initObserver() {
        // Every result first hides the loading and error views. On success, the adapter takes the
        // view model's whole chatMessages list and the list scrolls to the newest row. On failure,
        // the error text appears only when the list is still empty, so rows already shown stay
        // visible without an error.
        viewModel.chatFetched.observe(this, done -> {
            loadingLayout.setVisibility(View.GONE);
            tvError.setVisibility(View.GONE);
            // A null value is treated the same as false.
            if (done != null && done) {
                viewAdapter.update(viewModel.chatMessages.getValue());
                viewAdapter.notifyDataSetChanged();
                // With 10 messages this scrolls to index 9, the last row.
                recyclerView.scrollToPosition(viewAdapter.getItemCount() - 1);
            } else if (viewAdapter.getItemCount() < 1){
                    tvError.setVisibility(View.VISIBLE);
            } else {
                tvError.setVisibility(View.GONE);
            }
        });
        // A successful send clears the input field. A null or false result keeps the typed text
        // and shows a toast instead.
        viewModel.messageSent.observe(this, done -> {
            senderProgress.setVisibility(View.GONE);
            if (done != null && done) {
                messageField.setText("");
            } else {
                Util.showToast("Message cannot be sent at the moment, Please try later.");
            }
        });
        // The message returned by a send is appended locally rather than fetching the whole thread
        // again, and the list then animates to it.
        viewModel.sentChatMessage.observe(this, message -> {
            //update adapter
            viewAdapter.updateRecyclerView(message);
            recyclerView.smoothScrollToPosition(viewAdapter.getItemCount() - 1);
        });

    }

    /**
     * Delivered on the main thread; events whose getNewChatRequest is false are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseActivity.MessageEvent messageEvent) {
        if (messageEvent.getNewChatRequest()) {
            viewModel.getLatestChatMessages(userId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events posted while the screen is stopped do
        // not reach this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void setupToolbar() {
        // Missing extras give 0 for event_id, null for the string extras and false for
        // is_reg_user.
        eventId = getIntent().getIntExtra("event_id", 0);
        userId = getIntent().getStringExtra("user_handle");
        imgUrl = getIntent().getStringExtra("img_url");
        isRegUser = getIntent().getBooleanExtra("is_reg_user", false);

        Toolbar toolbar = findViewById(R.id.chatHeader);
        setSupportActionBar(toolbar);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(Util.decodeUrl(getIntent().getStringExtra("title")));
        ImageView imgRegistered = findViewById(R.id.img_registered);
        // The registered badge is shown only when is_reg_user was true.
        imgRegistered.setVisibility(!isRegUser ? View.GONE : View.VISIBLE);
        // The back-arrow setup runs only if setSupportActionBar produced an action bar; a tap on
        // the arrow then does the same as the system back action.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    private void initViews() {
        senderProgress = findViewById(R.id.progress_sender);
        loadingLayout = findViewById(R.id.ll_loading);
        tvError = findViewById(R.id.tv_error);
        messageField = findViewById(R.id.et_Message);
        sendButton = findViewById(R.id.submit_btn);
        sendButton.setOnClickListener(this);
        setListAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // The network check comes before anything else, so a tap while offline only shows
                // no_internet and leaves the typed text in place.
                if (NetworkUtil.INSTANCE.isInternetAvailable()) {
                    String msg = messageField.getText().toString();
                    // Only a zero-length string is rejected; any other text is sent exactly as
                    // typed.
                    if (msg.isEmpty()) {
                        Util.showToast(R.string.no_msg_written);
                    } else {
                        // The spinner stays visible until the messageSent observer hides it,
                        // whatever the result.
                        senderProgress.setVisibility(View.VISIBLE);
                        PrivateMessageRequestModel model = new PrivateMessageRequestModel();
                        model.setEventId(eventId);
                        model.setMessageContent(msg);
                        model.setReplyToUserId(userId);
                        viewModel.sendChatMessage(model);
                    }
                } else {
                    Util.showToast(R.string.no_internet);
                }
                break;
        }
    }

    private void setListAdapter() {
        // The null checks keep the list setup and the adapter from being created twice if this
        // method runs again.
        if (recyclerView == null ) {
            recyclerView = findViewById(R.id.chat_recycler_view);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager viewManager = new LinearLayoutManager(PrivateChatActivity.this);
            recyclerView.setLayoutManager(viewManager);
        }
        if (viewAdapter == null) {
            viewAdapter = new ChatAdapter(imgUrl);
            recyclerView.setAdapter(viewAdapter);
        }
    }

}
