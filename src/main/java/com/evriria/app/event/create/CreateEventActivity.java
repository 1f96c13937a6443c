/*
 * Runs the create-event form: onCreate reads a starting latitude and longitude from the launching
 * intent, wires view-model observers, then builds the form, and that order matters because
 * initViews already calls into eventViewModel. Users whose userType is "user" get a free event
 * whose expiry comes from a duration spinner. Everyone else gets a bounty field in bits with a
 * live dollar estimate and an expiry date picker. On submit, submitNewEvent fills the shared
 * eventViewModel.eventBuilder. It then either calls createNewEvent directly or, for a non-zero
 * bounty, hands the builder to CreateBountyEventActivity for payment. Results come back through
 * LiveData observers that update the fields, static flags and the local free-event counter.
 */
package com.evriria.app.event.create;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.evriria.BaseActivity;
import com.evriria.R;
import com.evriria.app.event.EventViewModel;
import com.evriria.app.event.GooglePlacesAutocompleteAdapter;
import com.evriria.app.event.list.CreateEventAdapter;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.me.MeFragment;
import com.evriria.app.wallet.SyncState;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Progress;
import com.evriria.shared.utils.Util;
import com.google.android.gms.maps.model.LatLng;

import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

public class CreateEventActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static long tempEventId = -1L;
    ProgressBar horizontalProgress;
    EditText new_event_bitcoin_value;
    AutoCompleteTextView new_event_street_address_value;
    TextView new_event_date_value;
    TextView new_event_time_value;
    TextView new_event_dollars_value;
    EditText new_event_description_value;
    AppCompatSpinner new_event_expiration_spinner;
    AppCompatSpinner new_event_type_spinner;
    Button submitNewEventButton;
    TextView submitNewEventButton_error;
    EditText new_event_lat_value;
    EditText new_event_lon_value;
    String streetAddressStr;
    ArrayAdapter<CharSequence> eventExpirationAdapter = null;
    LatLng selectedLatLng;
    double selectedLat;
    double selectedLng;
    long walletBalanceMilliBitcoins;
    FrameLayout new_event_expiration_spinner_box;
    private TextView new_event_expiration_spinner_reg;
    /**
     * Last text the bounty watcher wrote back into the field; comparing against it lets the
     * watcher skip the change event caused by its own setText.
     */
    private String current = "";
    private EventViewModel eventViewModel;
    private Progress progress;
    boolean stripeProcessingError = false;
    /**
     * Fixed in initViews from HomeActivity.userType; it also decides whether a successful creation
     * increments UNEXPIRED_COUNT.
     */
    private boolean isFreeUser = true;
    /**
     * For paid events this is created in setDateExpiryDialog and only its date fields are changed
     * by the picker. For free events submitNewEvent rebuilds it on each submit. The paid branch of
     * submitNewEvent reads it, so it depends on setDateExpiryDialog having run.
     */
    private Calendar eventExpirationCalendar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);


        // getData must run before initViews because setEventLatLon reads selectedLat and
        // selectedLng, and initObserver must run before it because initViews calls
        // getExchangeRate, getDateFormat and getAddressFromLatLng on eventViewModel.
        getData();
        setupToolbar();
        initObserver();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* An event has already been created. */
        if (HomeActivity.eventCreated) {
            // The flag is static and set true by the eventCreated observer, so coming back to this
            // screen after any successful creation closes it instead of showing a stale form.
            this.finish();
        }
    }

    /**
     * Method: setupToolbar
     * --------------------
     * Basic method to set the toolbar.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.create_n_new_n_event));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigate_back);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color));
            toolbar.setNavigationOnClickListener(view -> finish());
        }
    }

    private void getData() {
        // Missing extras default to 0.0, so without them the form starts at latitude and longitude
        // 0.
        selectedLat = getIntent().getDoubleExtra("lat", 0.0);
        selectedLng = getIntent().getDoubleExtra("lng", 0.0);
        selectedLatLng = new LatLng(selectedLat, selectedLng);
    }

    private void initViews() {
        new_event_type_spinner = findViewById(R.id.new_event_type_spinner);
        new_event_lat_value = findViewById(R.id.new_event_lat_value);
        new_event_lon_value = findViewById(R.id.new_event_lon_value);
        new_event_street_address_value = findViewById(R.id.new_event_street_address_value);
        new_event_date_value = findViewById(R.id.new_event_date_value);
        new_event_time_value = findViewById(R.id.new_event_time_value);
        new_event_expiration_spinner = findViewById(R.id.new_event_expiration_spinner);
        new_event_expiration_spinner_box = findViewById(R.id.new_event_expiration_spinner_box);
        new_event_expiration_spinner_reg = findViewById(R.id.new_event_expiration_spinner_reg);

        new_event_bitcoin_value = findViewById(R.id.new_event_bitcoin_value);
        new_event_dollars_value = findViewById(R.id.new_event_dollars_value);
        new_event_description_value = findViewById(R.id.new_event_description_value);

        submitNewEventButton = findViewById(R.id.submitNewEventButton);
        submitNewEventButton_error = findViewById(R.id.submitNewEventButton_error);

        // Only the exact string "user" takes the free path: the payment section is hidden and the
        // duration spinner shown. Any other value, including other user types, gets the bounty
        // field and the expiry date picker.
        if (HomeActivity.userType.equals("user")) {
            isFreeUser = true;
            findViewById(R.id.new_event_payment_layout).setVisibility(View.GONE);
            new_event_expiration_spinner_box.setVisibility(View.VISIBLE);
            new_event_expiration_spinner_reg.setVisibility(View.GONE);
            setEventDurationSpinner();
            // Free users may hold fewer than five unexpired events by this local count; at five or
            // more the submit button is hidden and the error text shown instead. The count is
            // raised by the eventCreated observer after each free creation.
            if (Prefs.getInstance().getInt("UNEXPIRED_COUNT") < 5) {
                submitNewEventButton.setVisibility(View.VISIBLE);
                submitNewEventButton_error.setVisibility(View.GONE);
            } else {
                submitNewEventButton.setVisibility(View.GONE);
                submitNewEventButton_error.setVisibility(View.VISIBLE);
            }
        } else {
            isFreeUser = false;
            new_event_expiration_spinner_box.setVisibility(View.GONE);
            new_event_expiration_spinner_reg.setVisibility(View.VISIBLE);
            setDateExpiryDialog();
            walletBalanceMilliBitcoins = 0;
            // The watcher below converts bits to dollars with eventViewModel.btcToUSD, so until a
            // rate is present the estimate uses whatever that field holds.
            eventViewModel.getExchangeRate();
            new_event_bitcoin_value.setText("0");
            new_event_bitcoin_value.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (!s.toString().equals(current)) {
                        // The watcher detaches itself before rewriting the text so setText does
                        // not re-enter it, and both the success and the failure path re-attach it.
                        new_event_bitcoin_value.removeTextChangedListener(this);
                        // Dollar signs are stripped and the rest parsed as a long, so leading
                        // zeros vanish: typing "007" rewrites the field to "7" and puts the cursor
                        // at its end.
                        String cleanString = s.toString().replaceAll("[$]", "");
                        try {
                            long parsed = Long.parseLong(cleanString);

                            current = Long.toString(parsed);
                            new_event_bitcoin_value.setText(current);
                            new_event_bitcoin_value.setSelection(current.length());

                            new_event_bitcoin_value.addTextChangedListener(this);

                            // The value is in bits, divided by 1000 and then multiplied by the
                            // rate. With 1 bit and a rate of 300, 0.001 * 300 = 0.3, and the
                            // "#.00" pattern prints ".30", so the field shows "$.30" with no
                            // leading zero.
                            double dollarVal = ((double) parsed / 1_000) * eventViewModel.btcToUSD;
                            DecimalFormat dec = new DecimalFormat("#.00");
                            new_event_dollars_value.setText(String.format("$%s", dec.format(dollarVal)));

                        } catch (NumberFormatException e) {
                            // Empty text, a lone "-", non-digits or a number past the long range
                            // all land here. The field keeps what was typed, current is not
                            // updated, and the estimate resets to "$0.00".
                            new_event_dollars_value.setText("$0.00");
                            new_event_bitcoin_value.addTextChangedListener(this);
                        }
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        setEventTypeSpinner();
        setEventLatLon(selectedLatLng);
        setEventDateAndTime();

        // TYPE_NULL keeps the keyboard from opening, so a tap only reaches onClick, which opens
        // the date or time picker.
        new_event_date_value.setInputType(InputType.TYPE_NULL);
        new_event_date_value.setOnClickListener(this);
        new_event_time_value.setInputType(InputType.TYPE_NULL);
        new_event_time_value.setOnClickListener(this);
        submitNewEventButton.setOnClickListener(this);
    }

    private void setEventDateAndTime() {
        // Both fields start at the current moment, formatted by the view model; submitNewEvent
        // later passes these same strings to createTimeStamp.
        new_event_date_value.setText(eventViewModel.getDateFormat().format(new Date()));
        new_event_time_value.setText(eventViewModel.getTimeFormat().format(new Date()));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The chosen autocomplete suggestion is geocoded by the view model. The result arrives
        // through the fetchedLatLng observer, which fills the latitude and longitude fields, and
        // their watchers then start a reverse lookup.
        String address = (String) adapterView.getItemAtPosition(position);

        eventViewModel.getLatLngFromAddress(address);
    }

    private void initObserver() {
        // The view model is obtained through Koin and scoped to this activity, so every observer
        // below and every later call share one instance and one eventBuilder.
        eventViewModel = ViewModelCompat.getViewModel(this, EventViewModel.class);
        // A true eventFetched rebuilds the duration spinner's adapter, which also resets its
        // selection.
        eventViewModel.eventFetched.observe(this, it -> {
            if (it != null && it)
                setEventDurationSpinner();
        });

        // On success the static flags tell other screens an event exists, the created event is
        // added to Database.allMapEventsDict with an empty list, and free users' UNEXPIRED_COUNT
        // goes up by one before the screen closes. A false or null value clears the flag and shows
        // a long toast.
        eventViewModel.eventCreated.observe(this, it -> {
            if (it != null && it) {
                Util.showToast(R.string.event_created);
                HomeActivity.eventCreated = true;
                MeFragment.eventCreated = true;
                Database.allMapEventsDict.put(eventViewModel.createdEvent, new ArrayList<>());
                if (isFreeUser) {
                    int count = Prefs.getInstance().getInt("UNEXPIRED_COUNT");
                    Prefs.getInstance().put("UNEXPIRED_COUNT", count + 1);
                }
                this.finish();
            } else {
                HomeActivity.eventCreated = false;
                Toast.makeText(this, R.string.event_not_created, Toast.LENGTH_LONG).show();
            }
        });

        eventViewModel.stripeError.observe(this, it -> {
            if (it != null && it) {
                stripeProcessingError = true;
            }
        });

        eventViewModel.fetchedLatLng.observe(this, new Observer<LatLng>() {
            @Override
            public void onChanged(LatLng newValue) {
                // Writing both fields fires the watchers set up in setEventLatLon. The latitude
                // write fires one reverse lookup with the old longitude still in place, and the
                // longitude write fires another with both new values.
                if (newValue != null) {
                    new_event_lat_value.setText(Double.toString(newValue.latitude));
                    new_event_lon_value.setText(Double.toString(newValue.longitude));
                }
            }
        });

        eventViewModel.fetchedAddress.observe(this, newValue -> {
            if (newValue != null) {
                new_event_street_address_value.setText(newValue);
            }
        });

        eventViewModel.fetchedUiAddress.observe(this, newValue -> {
            if (newValue != null) {
                new_event_street_address_value.setText(newValue);
            }
        });

        // A true value opens a progress dialog. Any other value dismisses it only if one exists
        // and is still showing, and only then is the reference cleared.
        eventViewModel.showProgress.observe(this, it -> {
            if (it != null && it) {
                progress = Progress.show(getSupportFragmentManager(), getString(R.string.new_event), getString(R.string.creating_event));
            } else {
                if (progress != null && progress.getDialog() != null && progress.getDialog().isShowing()) {
                    progress.dismiss();
                    progress = null;
                }
            }
        });
    }

    /**
     * The item texts of bounty_duration_array are matched word for word by the switch in
     * submitNewEvent, so renaming an item there sends it to the seven-day default.
     */
    private void setEventDurationSpinner() {
        eventExpirationAdapter = ArrayAdapter.createFromResource(this,
                R.array.bounty_duration_array,
                R.layout.new_event_spinner_item);
        eventExpirationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        new_event_expiration_spinner.setAdapter(eventExpirationAdapter);

    }


    private void submitNewEvent() {
        /* Don't submit without getting the value. */
        if (!isFreeUser) {
            // Only emptiness is checked here; text that is not a number is later treated as a zero
            // bounty.
            String bountyStrVal = new_event_bitcoin_value.getText().toString();
            if (bountyStrVal.isEmpty()) {
                Util.showToast(R.string.enter_bounty);
                return;
            }
        }

        /* Don't submit without street address being filled out: street, city, state and a last part. */
        String[] addressTokens = (new_event_street_address_value.getText().toString()).split(",");
        // An address like "Main St, Springfield, IL" has only three parts and is rejected with a
        // toast before anything is written to the builder.
        if (addressTokens.length < 4) {
            Util.showToast(R.string.enter_address);
            return;
        }

        /* Pre-processing. */
        eventViewModel.eventBuilder.setEventCreator(HomeActivity.userId);
        // The event type is the display text of the selected spinner item, and the coordinates are
        // sent as the raw field text.
        eventViewModel.eventBuilder.setEventType(new_event_type_spinner.getSelectedItem().toString());
        eventViewModel.eventBuilder.setLatitude(new_event_lat_value.getText().toString());
        eventViewModel.eventBuilder.setLongitude(new_event_lon_value.getText().toString());

        // addressTokens holds at least four comma-separated parts (checked above), read from the end: street,
        // city, then "state zip", with a last part that is ignored. For example, "12 Main St,
        // Springfield, IL 62701, USA" gives street "12 Main St", city " Springfield" with its
        // leading space kept, and " IL 62701".
        streetAddressStr = addressTokens[addressTokens.length - 4];
        String cityStr = addressTokens[addressTokens.length - 3];
        // The part is trimmed before splitting on " ", so the state is at index 0 and the zip at
        // index 1: " IL 62701" becomes ["IL", "62701"].
        String[] stateAndZipTokens = addressTokens[addressTokens.length - 2].trim().split(" ");
        String stateStr;
        String zipStr;
        // Runs of spaces produce empty tokens: "IL  62701" splits into "IL", "" and "62701", so
        // the zip becomes the empty string. An empty part ends up as an empty state with the fixed
        // zip.
        if (stateAndZipTokens.length > 1) {
            stateStr = stateAndZipTokens[0];
            zipStr = stateAndZipTokens[1];
        } else {
            stateStr = stateAndZipTokens[0];
            // With one token, such as " IL", no zip is present and this fixed zip is sent
            // instead.
            zipStr = "54000";
        }
        eventViewModel.eventBuilder.setStreetAddress(streetAddressStr);
        eventViewModel.eventBuilder.setCity(cityStr);
        eventViewModel.eventBuilder.setState(stateStr);
        eventViewModel.eventBuilder.setZip(zipStr);

        String dateStr = new_event_date_value.getText().toString();
        String timeStr = new_event_time_value.getText().toString();

        // The date and time are the displayed strings, whether they are the initial prefill or
        // picker output, and createTimeStamp turns them into the event time.
        eventViewModel.eventBuilder.setEventTimestamp(
                eventViewModel.createTimeStamp(dateStr, timeStr));

        eventViewModel.eventBuilder.setDescription(new_event_description_value.getText().toString());
        if (isFreeUser) {
            // A free event's expiry counts from the moment of submission, not from the chosen
            // event date or time.
            eventExpirationCalendar = Calendar.getInstance();
            /* Process the free event. */
            eventViewModel.eventBuilder.setBountyAmount("0");

            eventViewModel.eventBuilder.setUserPublicKey(null);
            eventViewModel.eventBuilder.setTransactionId(null);

            // Adding a month clamps to the last valid day: submitting on the 31st of a month whose
            // next month has 30 days gives the 30th, at the same time of day.
            switch (new_event_expiration_spinner.getSelectedItem().toString()) {
                case "1 week":
                    eventExpirationCalendar.add(Calendar.DATE, 7);
                    break;
                case "2 weeks":
                    eventExpirationCalendar.add(Calendar.DATE, 14);
                    break;
                case "1 month":
                    eventExpirationCalendar.add(Calendar.MONTH, 1);
                    break;
                default:
                    eventExpirationCalendar.add(Calendar.DATE, 7);
                    break;
            }

            // Wrapping in a Timestamp and calling getTime returns the same epoch milliseconds,
            // sent as a decimal string.
            Timestamp timeStamp = new Timestamp(eventExpirationCalendar.getTimeInMillis());
            String timeInMillis = Long.toString(timeStamp.getTime());
            eventViewModel.eventBuilder.setEventExpirationTimestamp(timeInMillis);
            eventViewModel.createNewEvent();

        } else {
            /* Parse 'Event Value (in bits)'; anything unparsable counts as 0. */
            long eventValue = 0;
            try {
                // Text that cannot be parsed leaves eventValue at 0, which takes the no-payment
                // branch below.
                eventValue = Long.parseLong(new_event_bitcoin_value.getText().toString());

            } catch (NumberFormatException ignored) {
            }

            eventViewModel.eventBuilder.setBountyAmount(Long.toString(eventValue));
            // The calendar holds the date chosen in the picker but keeps the time of day from when
            // setDateExpiryDialog ran, because the picker sets only year, month and day.
            Timestamp timeStamp = new Timestamp(eventExpirationCalendar.getTimeInMillis());
            String timeInMillis = Long.toString(timeStamp.getTime());
            eventViewModel.eventBuilder.setEventExpirationTimestamp(timeInMillis);

            // A zero bounty needs no payment, so the event is created here with no public key or
            // transaction id, just like a free event.
            if (eventValue == 0) {
                eventViewModel.eventBuilder.setUserPublicKey(null);
                eventViewModel.eventBuilder.setTransactionId(null);
                eventViewModel.createNewEvent();
                return;
            }

            /* Ask for bitcoin payment - for regular events with a non-zero bounty. */
            /* Check if user's wallet is now synced. */
            if (LocalData.Wallet.getLocalSyncState() == SyncState.COMPLETED) {
                Intent intent = new Intent(this, CreateBountyEventActivity.class);
                intent.putExtra("bountyAmount", eventValue);
                intent.putExtra("eventBuilder", eventViewModel.eventBuilder);
                // The expiry goes as display text. The expiry milliseconds already sit in the
                // builder, set a few lines above. This activity stays open, and onResume closes it
                // if the bounty screen led to a creation.
                intent.putExtra("expiry", new_event_expiration_spinner_reg.getText().toString());
                startActivity(intent);
            } else if (LocalData.Wallet.getSyncState() == SyncState.COMPLETED) {
                Util.showToast(R.string.wallet_not_synced_wait);


            } else {
                Util.showToast(R.string.no_wallet);
            }


        }
    }

    /**
     * Opens at today and allows dates from 13 days back to three months ahead. The result is
     * written as the first three letters of the locale's month name, a period, the day, a comma
     * and the year.
     */
    private void showDatePickerDialog() {

        DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, month, day) -> {
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] months = dfs.getMonths();
            String monthStr = months[month];
            // Month names of three letters or fewer, such as "May", are kept whole; "September"
            // becomes "Sep".
            if (monthStr.length() > 3) {
                monthStr = monthStr.substring(0, Math.min(monthStr.length(), 3));
            }

            // The picker's month is zero-based, which matches the indexing of getMonths, so index
            // 0 is the first month.
            new_event_date_value.setText(monthStr + ". " + day + ", " + year);
        };

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(CreateEventActivity.this, R.style.DatePickerDialog, onDateSetListener, year, month, day);

        //setting minimum date to 13 days before current date
        final Calendar minimumDate = Calendar.getInstance();
        minimumDate.add(Calendar.DATE, -13);
        datePickerDialog.getDatePicker().setMinDate(minimumDate.getTimeInMillis());

        //setting maximum date to 3 months after current date
        final Calendar maximumDate = Calendar.getInstance();
        maximumDate.add(Calendar.MONTH, 3);
        datePickerDialog.getDatePicker().setMaxDate(maximumDate.getTimeInMillis());

        datePickerDialog.show();
    }

    private void setDateExpiryDialog() {
        // The default expiry is three days from now and is shown at once, so a user who never
        // opens the picker still submits that date.
        eventExpirationCalendar = Calendar.getInstance();
        eventExpirationCalendar.add(Calendar.DATE, 3);
        // These finals are captured once, so the picker always reopens at the three-day default
        // rather than at a date chosen earlier.
        final int year = eventExpirationCalendar.get(Calendar.YEAR);
        final int month = eventExpirationCalendar.get(Calendar.MONTH);
        final int day = eventExpirationCalendar.get(Calendar.DAY_OF_MONTH);
        new_event_expiration_spinner_reg.setInputType(InputType.TYPE_NULL);
        new_event_expiration_spinner_reg.setText(eventViewModel.getDateFormat().format(eventExpirationCalendar.getTime()));
        new_event_expiration_spinner_reg.setOnClickListener(v -> {
            AnimateButtonKt.animateButton(new_event_expiration_spinner_reg);
            DatePickerDialog.OnDateSetListener onDateSetListener = (view, year1, month1, day1) -> {
                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] months = dfs.getMonths();
                String monthStr = months[month1];
                if (monthStr.length() > 3) {
                    monthStr = monthStr.substring(0, Math.min(monthStr.length(), 3));
                }
                // Only the date fields change; hour, minute and second stay as they were when the
                // calendar was created.
                eventExpirationCalendar.set(Calendar.YEAR, year1);
                eventExpirationCalendar.set(Calendar.MONTH, month1);
                eventExpirationCalendar.set(Calendar.DAY_OF_MONTH, day1);
                new_event_expiration_spinner_reg.setText(monthStr + ". " + day1 + ", " + year1);
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(CreateEventActivity.this, R.style.DatePickerDialog, onDateSetListener, year, month, day);

            //setting minimum date to just before the current time
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

            //setting maximum date to 3 months after current date
            final Calendar maximumDate = Calendar.getInstance();
            maximumDate.add(Calendar.MONTH, 3);
            datePickerDialog.getDatePicker().setMaxDate(maximumDate.getTimeInMillis());

            datePickerDialog.show();
        });
    }

    /**
     * The picker runs in 12-hour mode and opens at the current time. The result is rebuilt as
     * 12-hour text: hour 0 shows as 12 with the AM string, 12 stays 12 with PM, and 13:05 becomes
     * "1:05" followed by the PM string.
     */
    private void showTimePickerDialog() {
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                StringBuffer datetime = new StringBuffer();
                String time;
                if (hour >= 12) {
                    time = (hour > 12 ? hour - 12 : hour) + ":" + String.format("%02d", minute) + " " + getString(R.string.time_pm);
                } else {
                    time = (hour == 0 ? 12 : hour) + ":" + String.format("%02d", minute) + " " + getString(R.string.time_am);
                }
                datetime.append(time);
                new_event_time_value.setText(datetime.toString());
            }
        };

        final Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(CreateEventActivity.this, R.style.DatePickerDialog, onTimeSetListener, hour, minute, false);
        timePickerDialog.show();
    }

    /**
     * The text fields are filled from selectedLat and selectedLng rather than from latLon, which
     * is used only for the final lookup; the one call in initViews passes the LatLng built from
     * those same two values.
     */
    public void setEventLatLon(LatLng latLon) {

        // Suggestions come from GooglePlacesAutocompleteAdapter, and a tapped suggestion reaches
        // onItemClick on this activity.
        new_event_street_address_value.setAdapter(new GooglePlacesAutocompleteAdapter(this,
                R.layout.list_item_address_new_event));
        new_event_street_address_value.setOnItemClickListener(this);

        // Latitude text is set before its watcher is attached and longitude text before its own,
        // and the latitude watcher ignores the longitude field. So neither initial write starts a
        // lookup, and only the explicit call at the end does.
        new_event_lat_value.setText(String.format("%s", selectedLat));
        new_event_lat_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit that leaves both fields parsable starts a reverse lookup, so typing
                // "12.5" can start one per keystroke. An empty field or a lone "-" is skipped.
                try {
                    double newLat = Double.parseDouble(new_event_lat_value.getText().toString());
                    double newLon = Double.parseDouble(new_event_lon_value.getText().toString());
                    eventViewModel.getAddressFromLatLng(newLat, newLon, false);
                } catch (NumberFormatException ignored) {
                }
            }
        });

        new_event_lon_value.setText(String.format("%s", selectedLng));
        new_event_lon_value.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    double newLat = Double.parseDouble(new_event_lat_value.getText().toString());
                    double newLon = Double.parseDouble(new_event_lon_value.getText().toString());
                    eventViewModel.getAddressFromLatLng(newLat, newLon, false);
                } catch (NumberFormatException ignored) {
                }
            }
        });

        // The only lookup made with true as the third argument; its address arrives through the
        // fetchedAddress or fetchedUiAddress observer, and both fill the street field the same
        // way.
        eventViewModel.getAddressFromLatLng(latLon.latitude, latLon.longitude, true);
    }

    private void setEventTypeSpinner() {
        CreateEventAdapter eventTypeAdapter = new CreateEventAdapter(this,
                R.layout.new_event_spinner_item,
                getResources().getStringArray(R.array.event_type_lawenforcement_array_with_divider));
        eventTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The divider is placed at position 6 of the event type list by CreateEventAdapter; the
        // selected item's text becomes the event type on submit.
        eventTypeAdapter.addDividersAt(new Integer[]{6});
        new_event_type_spinner.setAdapter(eventTypeAdapter);

    }

    private void setTempEventId(long id) {
        CreateEventActivity.tempEventId = id;
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored; the expiry field has its own click listener set
        // in setDateExpiryDialog.
        switch (v.getId()) {
            case R.id.submitNewEventButton:
                submitNewEvent();
                break;
            case R.id.new_event_date_value:
                showDatePickerDialog();
                break;
            case R.id.new_event_time_value:
                showTimePickerDialog();
                break;
        }
    }

    private void checkUserCreatedFreeEvent() {
        // A true eventFetched from this request rebuilds the duration spinner through the observer
        // set up in initObserver.
        eventViewModel.fetchUserEvents();
    }

    public interface OnNewEventSelectionListener {

        void onNewEventCreated(String eventAtr);
    }
}
