/*
 * Shows nearby events in a swipe-to-refresh list, with one spinner to sort and another to filter.
 * onCreateView builds an EventRecyclerViewAdapter with this fragment as its action listener and
 * wires both spinners. onViewCreated then gets the shared view models and observes them. A fetch
 * through HomeViewModel ends in listEventsFetched, whose observer rebuilds the adapter's list from
 * the stored filter and toggles the empty-state panel. Card actions go to EventViewModel, and its
 * like, unlike and details results come back through observers that update a card or open the
 * detail screen.
 */
package com.evriria.app.event.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evriria.R;
import com.evriria.app.discuss.EventDetailActivity;
import com.evriria.app.event.EventViewModel;
import com.evriria.app.event.interfaces.OnEventActionListener;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.home.HomeViewModel;
import com.evriria.app.unused.EventData;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.SquintSpinner;

import org.koin.androidx.viewmodel.compat.ViewModelCompat;

/**
 * A {@link Fragment} subclass.
 */
public class EventListFragment extends Fragment implements OnEventActionListener {

    @SuppressWarnings("FieldCanBeLocal")
    private Context context;
    @SuppressWarnings("FieldCanBeLocal")
    private int selectedFilter = 0;
    @SuppressWarnings("FieldCanBeLocal")
    private String filterEventType = "";


    private RecyclerView recyclerView;
    /**
     * Public so other classes can reach the adapter; onDetach sets it to null.
     */
    public EventRecyclerViewAdapter viewAdapter;
    private RelativeLayout errorLayout;
    private TextView tvError;


    private SwipeRefreshLayout swipeContainer;


    private Spinner sortSpinner;
    private SquintSpinner filterSpinner;

    private EventViewModel eventViewModel;
    private HomeViewModel homeViewModel;

    public EventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is read here because onCreate runs before onCreateView, which needs the
        // context for the layout manager and spinner adapters.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_event_list,
                container, false);

        errorLayout = root.findViewById(R.id.error_layout);
        tvError = root.findViewById(R.id.tvError);

        sortSpinner = root.findViewById(R.id.list_sort_spinner);
        filterSpinner = root.findViewById(R.id.list_filter_spinner);

        swipeContainer = root.findViewById(R.id.swipeContainer);

        recyclerView = root.findViewById(R.id.list_recycler_view);
        // Fixed size tells the RecyclerView that item changes do not change its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter starts empty; rows appear once a filter is applied or listEventsFetched
        // fires.
        viewAdapter = new EventRecyclerViewAdapter(context, this);
        recyclerView.setAdapter(viewAdapter);

        // Both spinners use viewAdapter, so they are set up after it is created.
        setupSort();
        setupFilter();

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both view models are fetched before initObserver, which subscribes to their LiveData.
        homeViewModel = ViewModelCompat
                .getViewModel(this, HomeViewModel.class);
        eventViewModel = ViewModelCompat
                .getViewModel(this, EventViewModel.class);

        initObserver();

        swipeContainer.setOnRefreshListener(() -> {
            // This method performs the actual data-refresh operation.
            // The method calls setRefreshing(false) when it's finished.

            new Handler().postDelayed(() -> {
                homeViewModel
                        .getListEvents(HomeActivity.userLat,
                                HomeActivity.userLon,
                                homeViewModel.getRadius());
            }, 1000);
        });
    }

    private void initObserver() {

        // Like and unlike results carry the event id as a string, which is parsed to a long to
        // find the matching row; the boolean sets the favourite flag.
        eventViewModel.eventLiked.observe(
                getViewLifecycleOwner(),
                eventId -> viewAdapter.updateEvent(Long.parseLong(eventId), true));

        eventViewModel.eventUnLiked.observe(
                getViewLifecycleOwner(),
                eventId -> viewAdapter.updateEvent(Long.parseLong(eventId), false));

        // Filled after handleNotificationIntent asks for an event by id; the result opens the
        // detail screen.
        eventViewModel.eventDetails.observe(
                getViewLifecycleOwner(),
                this::onEventSelected);

        homeViewModel.listEventsFetched.observe(
                getViewLifecycleOwner(),
                new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean aBoolean) {
                        swipeContainer.setRefreshing(false);

                        // Rebuilds the list from the current filter, so newly fetched events pass
                        // through the same expired, banned and filter checks.
                        viewAdapter.updateAll();

                        // With no rows left after filtering, the list is hidden and the empty
                        // message shown in its place.
                        if (viewAdapter.getItemCount() < 1) {
                            recyclerView.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            tvError.setText(R.string.you_have_no_events_yet);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            errorLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The field is cleared before the recycler drops its adapter, so from here on nothing in
        // this fragment can reach the adapter.
        viewAdapter = null;
        recyclerView.setAdapter(null);
    }

    @Override
    public void reportEvent(final String eventID, final int position) {
        // The position argument is not used by any of the three card actions; only the id goes to
        // the view model.
        eventViewModel.reportEvent(eventID);
    }

    @Override
    public void addFavouriteEvent(final String eventID, final int position) {
        // The result comes back through eventLiked, which marks the matching row as favourite.
        eventViewModel.addEventAsFavorite(eventID);
    }

    @Override
    public void removeFavouriteEvent(final String eventID, final int position) {
        eventViewModel.removeEventAsFavorite(eventID);
    }

    @Override
    public void onEventSelected(final EventData eventData) {
        // The whole EventData object goes to the detail activity as the "event" extra.
        final Intent intent = new Intent(getActivity(),
                EventDetailActivity.class);
        intent.putExtra("event", eventData);
        startActivity(intent);
    }

    /**
     * A null id is ignored; otherwise the event is loaded and the eventDetails observer opens it.
     */
    public void handleNotificationIntent(final String eid) {

        if (eid != null) {
            eventViewModel.getEventById(eid);
        }
    }

    private void setupSort() {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(context,
                        R.array.sort_types_list,
                        R.layout.squint_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        sortSpinner.setAdapter(adapter);

        // perform on selection events
        sortSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view,
                                               final int pos, final long id) {

                        // Position 0 clears the sort, 1 sorts by date and 2 by total bounty; any
                        // other position leaves the order unchanged.
                        switch (pos) {
                            case 0:

                                // An empty key matches no sort case, so the list keeps its current
                                // order.
                                viewAdapter.setSortParams("");
                                break;

                            case 1:
                                viewAdapter.setSortParams("event_date_time");
                                break;

                            case 2:
                                viewAdapter.setSortParams("total_bounty");
                            default:
                                break;
                        }
                        // setSortParams reorders rows in place without notifying, so the refresh
                        // is done here. A later setFilterParams rebuilds the list in the
                        // database's key order, and the sort is not kept.
                        viewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                        // With nothing selected, the sort key is cleared but no refresh is
                        // requested.
                        viewAdapter.setSortParams("");
                    }
                });
    }

    private void setupFilter() {

        // Set up the filter types spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(context,
                        R.array.filter_types_list,
                        R.layout.squint_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        filterSpinner.setAdapter(adapter);

        filterSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view,
                                               final int pos, final long id) {
                        // Stored before filtering so a later checkInternet reapplies the same
                        // choice.
                        selectedFilter = pos;
                        filterList(selectedFilter);
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                        viewAdapter.setFilterParams("", "");
                        viewAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void filterList(int pos) {

        // Position 0 and any unknown position show every event. Positions 1 to 3 filter by reward,
        // by the current user and by favourites, and 4 asks for an event type first.
        switch (pos) {

            default:
                // Clears any type chosen earlier in the dialog.
                filterEventType = "";
                viewAdapter.setFilterParams("", "");
                viewAdapter.notifyDataSetChanged();
                break;

            case 1:
                viewAdapter.setFilterParams("rewards", "");
                viewAdapter.notifyDataSetChanged();
                break;

            case 2:
                viewAdapter.setFilterParams("user", "");
                viewAdapter.notifyDataSetChanged();
                break;

            case 3:
                viewAdapter.setFilterParams("favourite", "");
                viewAdapter.notifyDataSetChanged();
                break;

            case 4:
                // The filter is applied from the dialog's click handler, so the list keeps its
                // current rows until a type is picked.
                showTypePopUp();
                break;
        }
    }

    private void showTypePopUp() {

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, R.style.AlertDialogTheme);

        builder.setTitle(R.string.select_event_type);

        // add a list
        builder.setItems(R.array.filter_event_types, (dialog, id) -> {

            // Choice 0 clears the type. Choices 1 to 26 take a localized string resource, which
            // the adapter compares with each event's type ignoring case, so that text has to match
            // the type stored on the event.
            switch (id) {

                case 0:
                    filterEventType = "";
                    break;

                case 1:
                    filterEventType = getString(R.string.announcement);
                    break;

                case 2:
                    filterEventType = getString(R.string.suspicious_activity);
                    break;

                case 3:
                    filterEventType = getString(R.string.lost_item);
                    break;

                case 4:
                    filterEventType = getString(R.string.public_gathering);
                    break;

                case 5:
                    filterEventType = getString(R.string.local_politics);
                    break;

                case 6:
                    filterEventType =
                            getString(R.string.recommendation_request);
                    break;

                case 7:
                    filterEventType = getString(R.string.arrest);
                    break;

                case 8:
                    filterEventType = getString(R.string.arson);
                    break;

                case 9:
                    filterEventType = getString(R.string.assualt);
                    break;

                case 10:
                    filterEventType = getString(R.string.burglary);
                    break;

                case 11:
                    filterEventType = getString(R.string.drug_offense);
                    break;

                case 12:
                    filterEventType = getString(R.string.drunkeness);
                    break;

                case 13:
                    filterEventType = getString(R.string.family_offense);
                    break;

                case 14:
                    filterEventType = getString(R.string.homicide);
                    break;

                case 15:
                    filterEventType = getString(R.string.human_trafficking);
                    break;

                case 16:
                    filterEventType = getString(R.string.intoxicated_driving);
                    break;

                case 17:
                    filterEventType = getString(R.string.kidnapping);
                    break;

                case 18:
                    filterEventType = getString(R.string.prostitution);
                    break;

                case 19:
                    filterEventType = getString(R.string.robbery);
                    break;

                case 20:
                    filterEventType = getString(R.string.sex_offense);
                    break;

                case 21:
                    filterEventType = getString(R.string.shooting);
                    break;

                case 22:
                    filterEventType = getString(R.string.theft);
                    break;

                case 23:
                    filterEventType = getString(R.string.vandalism);
                    break;

                case 24:
                    filterEventType = getString(R.string.vehicle_theft);
                    break;

                case 25:
                    filterEventType = getString(R.string.weapons_violation);
                    break;

                case 26:
                    filterEventType = getString(R.string.other);
                    break;
                default:
                    break;
            }

            // Choice 0 shows all events rather than filtering on an empty type.
            if (id == 0) {
                viewAdapter.setFilterParams("", "");
            } else {
                viewAdapter.setFilterParams("event_type", filterEventType);
            }
            viewAdapter.notifyDataSetChanged();
        });

        // create and show the alert dialog
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Fix the dialog height to 60% of the screen height
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int deviceHeight = metrics.heightPixels;
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starting from the window's existing attributes keeps every other setting and changes
        // only the height.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = (int) (deviceHeight * 0.6f);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Called from outside this fragment. Offline, it shows the error panel and stops. Online, it
     * reapplies the stored filter and fetches events when the result is empty.
     */
    public void checkInternet() {

        if (!NetworkUtil.INSTANCE.isInternetAvailable()) {
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            tvError.setText(R.string.something_wrong);
            return;
        }

        // When the stored filter is 4, this opens the event-type dialog again.
        filterList(this.selectedFilter);

        if (viewAdapter.getItemCount() < 1) {
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            tvError.setText(R.string.you_have_no_events_yet);

            // Shows the refresh indicator for the fetch; the listEventsFetched observer turns it
            // off and replaces the empty message if events arrive.
            swipeContainer.setRefreshing(true);

            homeViewModel
                    .getListEvents(HomeActivity.userLat,
                            HomeActivity.userLon,
                            homeViewModel.getRadius());

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
    }
}
