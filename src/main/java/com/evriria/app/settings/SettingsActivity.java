/*
 * Shows one master switch and four per-type switches for push notifications, plus rows that open
 * the PIN and radius screens. Every switch makes the same round trip: its listener detaches
 * itself, swaps the switch for a spinner and asks SettingsViewModel to call the server. The
 * matching LiveData then reports true or false, and its observer brings the switch back a second
 * later, flipping its checked state back on failure. Switch states are loaded from LocalData at
 * start, and the per-type switches can be tapped only while the master setting is on. Turning the
 * master switch on also starts SSEService.
 */
package com.evriria.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.onboard.pin.SetupPinActivity;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.tor.SSEService;
import com.evriria.shared.utils.Util;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

/**
 * Settings screen for push notifications, PIN and radius.
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Each progress bar stands in for the switch of the same name while that switch's request is
     * running.
     */
    private ProgressBar togglePushProgress;
    private ProgressBar toggle_push_progress_event_actions;
    private ProgressBar toggle_push_progress_kudo_actions;
    private ProgressBar toggle_push_progress_private_messages;
    private ProgressBar toggle_push_progress_public_messages;
    private SwitchCompat togglePush;
    private SwitchCompat toggle_push_event_actions;

    private ConstraintLayout radius_box;
    private ConstraintLayout pin_box;

    private SwitchCompat toggle_push_kudo_actions;
    private SwitchCompat toggle_push_private_messages;
    private SwitchCompat toggle_push_public_messages;

    private SettingsViewModel viewModel;

    /**
     * The listener is detached first so that a setChecked call from code, such as the flip back on
     * failure, does not send a second request; the pushToggled observer attaches it again. Hiding
     * the switch keeps it from being tapped until the result arrives.
     */
    private CompoundButton.OnCheckedChangeListener pushToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            togglePush.setOnCheckedChangeListener(null);
            togglePush.setVisibility(View.GONE);
            togglePushProgress.setVisibility(View.VISIBLE);
            viewModel.togglePush(isChecked);
        }
    };

    /**
     * Follows the same pattern as the master listener, for the event type. Only the switch, its
     * spinner and the AlertModule value differ, and the result comes back on eventPushToggled.
     */
    private CompoundButton.OnCheckedChangeListener eventToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggle_push_event_actions.setOnCheckedChangeListener(null);
            toggle_push_event_actions.setVisibility(View.GONE);
            toggle_push_progress_event_actions.setVisibility(View.VISIBLE);
            viewModel.toggleGranularPush(isChecked, AlertModule.EVENTS);
        }
    };

    /**
     * Public messages are sent as AlertModule.DISCUSSION, and the result comes back on
     * publicPushToggled.
     */
    private CompoundButton.OnCheckedChangeListener publicToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggle_push_public_messages.setOnCheckedChangeListener(null);
            toggle_push_public_messages.setVisibility(View.GONE);
            toggle_push_progress_public_messages.setVisibility(View.VISIBLE);
            viewModel.toggleGranularPush(isChecked, AlertModule.DISCUSSION);
        }
    };

    /**
     * Private messages are sent as AlertModule.CHAT, and the result comes back on chatPushToggled.
     */
    private CompoundButton.OnCheckedChangeListener chatToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggle_push_private_messages.setOnCheckedChangeListener(null);
            toggle_push_private_messages.setVisibility(View.GONE);
            toggle_push_progress_private_messages.setVisibility(View.VISIBLE);
            viewModel.toggleGranularPush(isChecked, AlertModule.CHAT);
        }
    };

    /**
     * Kudo changes are sent as AlertModule.KUDO, and the result comes back on kudoPushToggled.
     */
    private CompoundButton.OnCheckedChangeListener kudoToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggle_push_kudo_actions.setOnCheckedChangeListener(null);
            toggle_push_kudo_actions.setVisibility(View.GONE);
            toggle_push_progress_kudo_actions.setVisibility(View.VISIBLE);
            viewModel.toggleGranularPush(isChecked, AlertModule.KUDO);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Create the view model
        viewModel = ViewModelCompat.getViewModel(this, SettingsViewModel.class);

        // Observers can be registered before the views are bound because LiveData delivers values
        // only once the activity is started. That happens after onCreate has returned and
        // initViews has filled the view fields.
        initObservers();

        // Setup the toolbar
        setupToolbar();

        // Initialize views
        initViews();
    }

    /**
     * Registers one observer per LiveData, each tied to this activity's lifecycle. On true, the
     * listener is attached again at once, and the switch reappears after one second with a toast
     * naming its current state. On false, the switch is flipped back while its listener is still
     * detached, and the listener returns after the same delay.
     */
    private void initObservers() {
        viewModel.pushToggled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                // A null value counts as failure, so it also flips the switch back.
                if (isSuccess != null && isSuccess) {
                    togglePush.setOnCheckedChangeListener(pushToggleListener);
                    // The one-second delay keeps the spinner on screen briefly. The Handler is
                    // created on the main thread, where LiveData observers run, so the delayed
                    // block runs there as well.
                    new Handler().postDelayed(() -> {
                        togglePushProgress.setVisibility(View.GONE);
                        togglePush.setVisibility(View.VISIBLE);
                        Util.showToast(getString(togglePush.isChecked() ? R.string.push_enabled : R.string.push_disabled));
                        // The per-type switches follow the new master state. For example, turning
                        // push off greys out all four but leaves their checked values and their
                        // LocalData flags as they were.
                        toggleAll(togglePush.isChecked());
                        if (togglePush.isChecked()) {
                            // The service is started only when push has just been turned on.
                            startService(new Intent(SettingsActivity.this, SSEService.class));
                        }
                    }, 1000);
                } else {
                    //Reset the state
                    togglePush.setChecked(!togglePush.isChecked());
                    // The listener stays detached until this delayed block runs, so flipping the
                    // switch back just above does not fire a new request.
                    new Handler().postDelayed(() -> {
                        togglePush.setOnCheckedChangeListener(pushToggleListener);
                        togglePushProgress.setVisibility(View.GONE);
                        togglePush.setVisibility(View.VISIBLE);
                    }, 1000);
                }
            }
        });

        // The four per-type observers repeat the master pattern without the toggleAll and service
        // steps.
        viewModel.eventPushToggled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                if (isSuccess != null && isSuccess) {
                    toggle_push_event_actions.setOnCheckedChangeListener(eventToggleListener);
                    new Handler().postDelayed(() -> {
                        toggle_push_progress_event_actions.setVisibility(View.GONE);
                        toggle_push_event_actions.setVisibility(View.VISIBLE);
                        Util.showToast(getString(toggle_push_event_actions.isChecked() ? R.string.push_enabled : R.string.push_disabled));
                    }, 1000);
                } else {
                    // Flipping back happens while the listener is detached. For example, a failed
                    // attempt to turn events off checks the switch again without calling the view
                    // model.
                    toggle_push_event_actions.setChecked(!toggle_push_event_actions.isChecked());
                    new Handler().postDelayed(() -> {
                        toggle_push_event_actions.setOnCheckedChangeListener(eventToggleListener);
                        toggle_push_progress_event_actions.setVisibility(View.GONE);
                        toggle_push_event_actions.setVisibility(View.VISIBLE);
                    }, 1000);
                }
            }
        });

        // Handles private messages, the AlertModule.CHAT type, in the same way as the event
        // observer.
        viewModel.chatPushToggled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                if (isSuccess != null && isSuccess) {
                    toggle_push_private_messages.setOnCheckedChangeListener(chatToggleListener);
                    new Handler().postDelayed(() -> {
                        toggle_push_progress_private_messages.setVisibility(View.GONE);
                        toggle_push_private_messages.setVisibility(View.VISIBLE);
                        Util.showToast(getString(toggle_push_private_messages.isChecked() ? R.string.push_enabled : R.string.push_disabled));
                    }, 1000);
                } else {
                    toggle_push_private_messages.setChecked(!toggle_push_private_messages.isChecked());
                    new Handler().postDelayed(() -> {
                        toggle_push_private_messages.setOnCheckedChangeListener(chatToggleListener);
                        toggle_push_progress_private_messages.setVisibility(View.GONE);
                        toggle_push_private_messages.setVisibility(View.VISIBLE);
                    }, 1000);
                }
            }
        });

        // Handles public messages, the AlertModule.DISCUSSION type, in the same way.
        viewModel.publicPushToggled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                if (isSuccess != null && isSuccess) {
                    toggle_push_public_messages.setOnCheckedChangeListener(publicToggleListener);
                    new Handler().postDelayed(() -> {
                        toggle_push_progress_public_messages.setVisibility(View.GONE);
                        toggle_push_public_messages.setVisibility(View.VISIBLE);
                        Util.showToast(getString(toggle_push_public_messages.isChecked() ? R.string.push_enabled : R.string.push_disabled));
                    }, 1000);
                } else {
                    toggle_push_public_messages.setChecked(!toggle_push_public_messages.isChecked());
                    new Handler().postDelayed(() -> {
                        toggle_push_public_messages.setOnCheckedChangeListener(publicToggleListener);
                        toggle_push_progress_public_messages.setVisibility(View.GONE);
                        toggle_push_public_messages.setVisibility(View.VISIBLE);
                    }, 1000);
                }
            }
        });

        // Handles kudo changes, the AlertModule.KUDO type, in the same way.
        viewModel.kudoPushToggled.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                if (isSuccess != null && isSuccess) {
                    toggle_push_kudo_actions.setOnCheckedChangeListener(kudoToggleListener);
                    new Handler().postDelayed(() -> {
                        toggle_push_progress_kudo_actions.setVisibility(View.GONE);
                        toggle_push_kudo_actions.setVisibility(View.VISIBLE);
                        Util.showToast(getString(toggle_push_kudo_actions.isChecked() ? R.string.push_enabled : R.string.push_disabled));
                    }, 1000);
                } else {
                    toggle_push_kudo_actions.setChecked(!toggle_push_kudo_actions.isChecked());
                    new Handler().postDelayed(() -> {
                        toggle_push_kudo_actions.setOnCheckedChangeListener(kudoToggleListener);
                        toggle_push_progress_kudo_actions.setVisibility(View.GONE);
                        toggle_push_kudo_actions.setVisibility(View.VISIBLE);
                    }, 1000);
                }
            }
        });
    }

    /**
     * Enables or disables all per-type notification switches.
     */
    private void toggleAll(boolean enabled) {
        // setEnabled only changes whether the user can tap a switch; each switch keeps its checked
        // state.
        toggle_push_event_actions.setEnabled(enabled);
        toggle_push_public_messages.setEnabled(enabled);
        toggle_push_private_messages.setEnabled(enabled);
        toggle_push_kudo_actions.setEnabled(enabled);
    }

    private void initViews() {
        // Bind views
        togglePush = findViewById(R.id.toggle_push);
        togglePushProgress = findViewById(R.id.toggle_push_progress);

        toggle_push_event_actions = findViewById(R.id.toggle_push_event_actions);
        toggle_push_progress_event_actions = findViewById(R.id.toggle_push_progress_event_actions);

        toggle_push_public_messages = findViewById(R.id.toggle_push_public_messages);
        toggle_push_progress_public_messages = findViewById(R.id.toggle_push_progress_public_messages);

        toggle_push_private_messages = findViewById(R.id.toggle_push_private_messages);
        toggle_push_progress_private_messages = findViewById(R.id.toggle_push_progress_private_messages);

        toggle_push_kudo_actions = findViewById(R.id.toggle_push_kudo_actions);
        toggle_push_progress_kudo_actions = findViewById(R.id.toggle_push_progress_kudo_actions);

        radius_box = findViewById(R.id.radius_box);
        pin_box = findViewById(R.id.pin_box);

        // Initialize alert states
        togglePush.setChecked(LocalData.Alerts.isEnabled());
        // The checked states are set before the listeners below are attached, so loading them
        // sends no request to the server.
        toggle_push_event_actions.setChecked(LocalData.Alerts.isEventEnabled());
        toggle_push_public_messages.setChecked(LocalData.Alerts.isDiscussionEnabled());
        toggle_push_private_messages.setChecked(LocalData.Alerts.isChatEnabled());
        toggle_push_kudo_actions.setChecked(LocalData.Alerts.isKudoEnabled());
        // The per-type switches start disabled when the stored master setting is off.
        toggleAll(LocalData.Alerts.isEnabled());

        // Register toggle change listeners
        togglePush.setOnCheckedChangeListener(pushToggleListener);
        toggle_push_event_actions.setOnCheckedChangeListener(eventToggleListener);
        toggle_push_public_messages.setOnCheckedChangeListener(publicToggleListener);
        toggle_push_private_messages.setOnCheckedChangeListener(chatToggleListener);
        toggle_push_kudo_actions.setOnCheckedChangeListener(kudoToggleListener);

        // Opens the PIN setup screen; nothing is read back when it returns.
        pin_box.setOnClickListener((v) -> {
            Intent setPin = new Intent(this, SetupPinActivity.class);
            startActivity(setPin);
        });

        // Opens RadiusActivity, which stores the chosen radius in Prefs by itself.
        radius_box.setOnClickListener((v) -> {
            Intent setRadius = new Intent(this, RadiusActivity.class);
            startActivity(setRadius);
        });

    }

    /**
     * Sets up the toolbar the same way RadiusActivity does, with the settings title. The back
     * arrow closes this screen just like the system back button.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.settings));

        // Setup if the toolbar is active
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);
            // Set the title text color
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            // Set up the back button to navigate back
            toolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            });
        }

    }
}
