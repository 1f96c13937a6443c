/*
 * Holds the home screen's fetch, storage and map-marker logic. Each network method subscribes to a
 * repo call on the io scheduler and parses the JSON body on a worker thread. It then fills a
 * shared collection in Database or a Prefs key, and most fetches report the outcome by posting to
 * one of the public MutableLiveData flags. Every subscription goes into one CompositeDisposable,
 * which onCleared disposes. The map and list fetches share a 401 path through refreshToken, which
 * stores a new jwt and reruns the same call; addMarkers turns an event set into hidden
 * MarkerOptions whose icon is highlighted for the most discussed events.
 */
package com.evriria.app.home;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.evriria.R;
import com.evriria.app.me.MeData;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.ResourceUtil;
import com.evriria.shared.data.Database;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.data.Prefs;
import com.evriria.shared.utils.NetworkUtil;
import com.evriria.shared.utils.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.SphericalUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public class HomeViewModel extends AndroidViewModel {
    /**
     * Owns every Rx subscription made in this class; disposing it in onCleared stops their
     * callbacks from reaching a cleared view model.
     */
    private CompositeDisposable subscription = new CompositeDisposable();
    private HomeRepo repo;
    private Application context;
    /**
     * Static, so every instance and any other class reading them sees the values copied by the
     * most recent constructor call.
     */
    public static String userType, userId, securityKey;
    /**
     * Set with postValue from worker threads. mapEventsFetched, listEventsFetched and
     * fetchedMeItems get true after the data is parsed and stored, and false on any parse or
     * network error.
     */
    public MutableLiveData<Boolean> mapEventsFetched = new MutableLiveData<>();
    public MutableLiveData<Boolean> listEventsFetched = new MutableLiveData<>();
    public MutableLiveData<Boolean> fetchedMeItems = new MutableLiveData<>();
    /**
     * torConnection and torStatusOnly are filled by the same check from two methods, so a call to
     * one method does not trigger observers of the other flag.
     */
    public MutableLiveData<Boolean> torConnection = new MutableLiveData<>();
    public MutableLiveData<Boolean> torStatusOnly = new MutableLiveData<>();
    public MutableLiveData<Boolean> markersAdded = new MutableLiveData<>();
    /**
     * Filled by addMarkers and read through getMarkerList; this plain ArrayList is written on an
     * AsyncTask thread.
     */
    private ArrayList<MarkerOptions> markerList = new ArrayList<>();

    public HomeViewModel(HomeRepo repo, Application context) {
        super(context);
        this.repo = repo;
        this.context = context;
        // These static fields must be set before fetchUnexpiredEvents runs, because it calls
        // equalsIgnoreCase on userType.
        userId = LocalData.User.getUserId();
        securityKey = LocalData.User.getUserSecKey();
        userType = LocalData.User.getUserType();

        // Runs once per view model, on construction, so the unexpired count in Prefs is refreshed
        // each time this view model is created.
        fetchUnexpiredEvents();
    }

    /**
     * Shows a toast on success; errors are only printed, so the caller gets no signal in either
     * case.
     */
    void sendFeedback(String text) {
        subscription.add(repo.sendFeedback(text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                            Util.showToast("Feedback Sent !");
                        },

                        throwable -> {
                            throwable.printStackTrace();
                        }));
    }

    /**
     * Results are observed on the computation scheduler, which is why the flag is set with
     * postValue rather than setValue.
     */
    void isTorRunning() {
        subscription.add(repo.checkTor()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(response -> {
                            try {
                                // response.string() reads the whole body; a body without an Answer
                                // string throws JSONException and is reported as false.
                                JSONObject jsonObject = new JSONObject(response.string());
                                String msg = jsonObject.getString("Answer");
                                // Only a case-insensitive exact match with this message counts as
                                // true; any other answer, parse error or network error posts
                                // false.
                                if (msg.equalsIgnoreCase("Your IP address is unavailable.")) {
                                    torConnection.postValue(true);
                                } else {
                                    torConnection.postValue(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                torConnection.postValue(false);
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            torConnection.postValue(false);
                        }));
    }

    /**
     * Same request and parsing as isTorRunning, but the result goes to torStatusOnly, so a caller
     * can check status without firing torConnection's observers.
     */
    void checkTorStatus() {
        subscription.add(repo.checkTor()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response.string());
                                String msg = jsonObject.getString("Answer");
                                if (msg.equalsIgnoreCase("Your IP address is unavailable.")) {
                                    torStatusOnly.postValue(true);
                                } else {
                                    torStatusOnly.postValue(false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                torStatusOnly.postValue(false);
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            torStatusOnly.postValue(false);
                        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels in-flight requests. AsyncTask jobs already started are not held by
        // this disposable, so they can still finish and post values.
        subscription.dispose();
    }

    /**
     * Fetch the user's Me items; bounties with no total are skipped
     */
    public void getMeItems() {

        subscription.add(repo.getMeItems().subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(response -> {
                            try {
                                // The list is cleared only after the body parses as an array, so a
                                // malformed response keeps the previous items. allMeItems is not
                                // cleared here, so entries are overwritten by item id and entries
                                // from earlier fetches remain.
                                JSONArray jsonArray = new JSONArray(response.string());
                                Database.allMeItemsList.clear();
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    MeData data = new MeData(jsonArray.getJSONObject(k));
                                    // For example, a Bounty with total 0 is skipped and one with
                                    // total 5 is kept; any other item type is kept whatever its
                                    // total.
                                    if (!data.getItemType().equals("Bounty") ||
                                            (data.getItemType().equals("Bounty") && data.getTotalBounty() != 0)) {
                                        Database.allMeItems.put(data.getItemId(), data);
                                        Database.allMeItemsList.add(data);
                                    }
                                }
                                // Posted once after the loop. An exception on any element posts
                                // false and leaves the items added before that element in place.
                                fetchedMeItems.postValue(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                fetchedMeItems.postValue(false);
                            }
                        }, throwable -> {
                            // Only internet errors get a toast; other failures just post false.
                            if(NetworkUtil.INSTANCE.isInternetError(throwable)){
                                Util.showToast(R.string.no_internet);
                            }
                            fetchedMeItems.postValue(false);
                        }
                ));
    }

    /**
     * Fetch all events within the given radius of the user's current position
     */
    public void getMapEvents(Double lat, Double lng, String radius) {
        subscription.add(repo.getMapEvents(lat, lng, radius)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(response -> {
                            try {
                                // The dictionary is cleared only after the array parses, so only a
                                // valid response replaces the stored events.
                                JSONArray dataArr = new JSONArray(response.string());
                                Database.allMapEventsDict.clear();

                                for (int i = 0; i < dataArr.length(); i++) {
                                    // An exception while building any EventData ends the loop and
                                    // posts false, keeping the events already put.
                                    EventData data = new EventData(dataArr.optJSONObject(i));
                                    // An event is kept only when it is not flagged expired, is not
                                    // banned, and its expiration timestamp is later than now in
                                    // milliseconds. Each key starts with an empty list as its
                                    // value.
                                    if (!data.isEventExpired() && !data.isBanned()
                                            && data.getEventExpirationTimestamp() > System.currentTimeMillis()) {
                                        Database.allMapEventsDict.put(data, new ArrayList<>());
                                    }
                                }

                                mapEventsFetched.postValue(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                mapEventsFetched.postValue(false);
                            }
                        }, throwable -> {
                            // On a 401 the token is refreshed and this same call is rerun with the
                            // same arguments. false is still posted at once, so observers see a
                            // failure before the retry's result arrives.
                            if (throwable instanceof HttpException &&
                                    ((HttpException) throwable).code() == 401) {
                                refreshToken(() -> getMapEvents(lat, lng, radius));
                            } else if(NetworkUtil.INSTANCE.isInternetError(throwable)){
                                Util.showToast(R.string.no_internet);
                            }
                            mapEventsFetched.postValue(false);
                        }
                ));
    }

    /**
     * Fetch all events within the given radius of the user's current position
     */
    public void getListEvents(Double lat, Double lng, String radius) {
        // Parses like getMapEvents but fills allListEventsDict and listEventsFetched, and hands
        // the parsing to an AsyncTask thread instead of running it on the computation thread.
        subscription.add(repo.getListEvents(lat, lng, radius)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(response ->
                        AsyncTask.execute(() -> {
                            try {
                                JSONArray dataArr = new JSONArray(response.string());
                                Database.allListEventsDict.clear();

                                for (int i = 0; i < dataArr.length(); i++) {
                                    EventData data = new EventData(dataArr.optJSONObject(i));
                                    if (!data.isEventExpired() && !data.isBanned()
                                            && data.getEventExpirationTimestamp() > System.currentTimeMillis()) {
                                        Database.allListEventsDict.put(data, new ArrayList<>());
                                    }
                                }

                                listEventsFetched.postValue(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                listEventsFetched.postValue(false);
                            }
                        }), throwable -> {
                            if (throwable instanceof HttpException &&
                                    ((HttpException) throwable).code() == 401) {
                                refreshToken(() -> getListEvents(lat, lng, radius));
                            } else if(NetworkUtil.INSTANCE.isInternetError(throwable)){
                                Util.showToast(R.string.no_internet);
                            }
                            listEventsFetched.postValue(false);
                        }
                ));
    }

    /**
     * Clears the stored jwt before requesting a new one. It sets HIDE_PARAM in Prefs to true on
     * subscribe and back to false when the request ends, whether by success, error or disposal.
     */
    private void refreshToken(Runnable retry) {
        // Reset JWT
        Prefs.getInstance().put("jwt", "");

        subscription.add(repo.refreshToken()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .doOnSubscribe(disposable -> Prefs.getInstance().put("HIDE_PARAM", true))
                .doFinally(() -> Prefs.getInstance().put("HIDE_PARAM", false))
                .subscribe(response -> {
                            try {
                                // The retry comes after the parse, so a body without a jwt string
                                // skips both the store and the retry.
                                JSONObject obj = new JSONObject(response.string());
                                String jwtToken = obj.getString("jwt");
                                Prefs.getInstance().put("jwt", jwtToken);
                                // On success this retries the query that failed, with the same
                                // arguments. If the refresh fails, jwt stays empty and nothing is retried.
                                retry.run();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        Throwable::printStackTrace));
    }


    /**
     * Works only for userType "user", and stores the length of the returned array under
     * UNEXPIRED_COUNT. Other types make no request, and a failure leaves the previous count.
     */
    void fetchUnexpiredEvents() {
        if (userType.equalsIgnoreCase("user")) {
            subscription.add(repo.fetchUnexpiredEvents()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .subscribe(response -> {
                                try {
                                    JSONArray dataArray = new JSONArray(response.string());
                                    Prefs.getInstance().put("UNEXPIRED_COUNT", dataArray.length());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            },
                            Throwable::printStackTrace));
        }
    }


    public String getRadius() {
        // Defaults to 10 when RADIUS was never stored. It is returned as a String because
        // getMapEvents and getListEvents take the radius as one.
        return String.valueOf(Prefs.getInstance().getInt("RADIUS", 10));
    }

    public float getZoomLevel() {
        // Defaults to zoom 15 when ZOOM_LEVEL is unset.
        return Prefs.getInstance().getFloat("ZOOM_LEVEL", 15);
    }


    public void storeEvents() {
        // enableComplexMapKeySerialization makes Gson write maps with object keys, such as the
        // EventData keys, as arrays of key-value pairs instead of calling toString on each key.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .setPrettyPrinting()
                .create();
        // Each write is queued as its own AsyncTask, so all of them complete after this method
        // returns.
        storeAllEvents(gson);
        storeAllMe(gson);
        storeAllPrivateMessages(gson);
    }

    private void storeAllEvents(Gson gson) {
        AsyncTask.execute(() -> {
            // Serialised when the task runs, so the saved JSON is whatever the dictionary holds at
            // that moment, not when storeEvents was called.
            String allEventsDict = gson.toJson(Database.allMapEventsDict);
            Prefs.getInstance().put("allEventsDict", allEventsDict, true);
        });
    }

    private void storeAllMe(Gson gson) {
        AsyncTask.execute(() -> {
            String allMeItems = gson.toJson(Database.allMeItems);
            Prefs.getInstance().put("allMeItems", allMeItems, true);
        });
    }

    private void storeAllPrivateMessages(Gson gson) {
        AsyncTask.execute(() -> {
            String allPrivateMessages = gson.toJson(Database.allPrivateMessages);
            Prefs.getInstance().put("allPrivateMessages", allPrivateMessages, true);
        });
    }

    /**
     * Takes points offset by distance metres at heading 135 (south-east) and -45 (north-west),
     * then builds bounds from the south-east latitude with the north-west longitude and the
     * reverse, with zero padding.
     */
    private CameraUpdate getZoomForDistance(LatLng latLong, double distance) {
        LatLng southeast = SphericalUtil.computeOffset(latLong, distance, 135.0);
        LatLng northwest = SphericalUtil.computeOffset(latLong, distance, -45.0);
        return CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(southeast.latitude, northwest.longitude),
                new LatLng(northwest.latitude, southeast.longitude)), 0);
    }

    /**
     * Includes the four points distanceRadius metres north, east, south and west of the target, so
     * the bounds just enclose a circle of that radius.
     */
    private LatLngBounds getBoundsForDistance(LatLng cameraTarget, double distanceRadius) {
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(cameraTarget, distanceRadius, 0))
                .include(SphericalUtil.computeOffset(cameraTarget, distanceRadius, 90))
                .include(SphericalUtil.computeOffset(cameraTarget, distanceRadius, 180))
                .include(SphericalUtil.computeOffset(cameraTarget, distanceRadius, 270))
                .build();
    }


    public LatLng getLatLng(GoogleMap mMap) {
        LatLng latLng;
        // longValue truncates the saved latitude, so any latitude between -1 and 1, e.g. 0.7,
        // counts as unset and falls through to Prefs.
        if (LocalData.User.getSavedLat().longValue() != 0L) {
            latLng = new LatLng(LocalData.User.getSavedLat(), LocalData.User.getSavedLng());
        } else {
            // Uses CURRENT_LAT and CURRENT_LNG from Prefs, with the map camera's current target as
            // the default for each one that is missing.
            double savedLat = Prefs.getInstance().getDouble("CURRENT_LAT", mMap.getCameraPosition().target.latitude);
            double savedLng = Prefs.getInstance().getDouble("CURRENT_LNG", mMap.getCameraPosition().target.longitude);
            latLng = new LatLng(savedLat, savedLng);
        }
        return latLng;
    }

    /**
     * The list needs at least one marker, because LatLngBounds.Builder.build throws on an empty
     * builder; with a single marker the bounds are one point.
     */
    public CameraUpdate getCameraUpdate(ArrayList<Marker> markerList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markerList) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();
        // Padding of 56 pixels on each side keeps markers at the edge inside the view.
        int padding = 56;
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }

    /**
     * Runs on an AsyncTask thread and always ends by posting true to markersAdded, even when
     * events is empty.
     */
    public void addMarkers(Set<EventData> events) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                if (events.size() > 0) {
                    // Sorted ascending by discussion count and then reversed, so the most
                    // discussed events come first.
                    List<EventData> eventsList = new ArrayList<>(events);
                    Collections.sort(eventsList,
                            (EventData event1, EventData event2) ->
                                    Integer.compare(event1.getDiscussionCount(), event2.getDiscussionCount()));
                    Collections.reverse(eventsList);

                    // Top third by discussion count, extended back over ties with the cut-off item
                    int hi = 0;
                    if (!eventsList.isEmpty()) {
                        // hi starts at 33% of the size, truncated, so 10 events give 3 and fewer
                        // than 4 events give 0. With 0, get(-1) throws at once and hi stays 0.
                        hi = (int) (eventsList.size() * 0.33f);
                        int pivot = hi;
                        int currentItem = hi;
                        while (true) {
                            try {
                                // While the event before currentItem has the same count as the
                                // event at the first cut, hi moves down by one. For counts
                                // 9,7,5,5,... with hi 3, index 2 ties index 3, so hi becomes 2;
                                // index 1 does not tie, so the loop stops. If every event ties, hi
                                // reaches 0.
                                int hiValue = eventsList.get(currentItem - 1).getDiscussionCount();
                                int currentValue = eventsList.get(pivot).getDiscussionCount();
                                if (hiValue == currentValue) {
                                    currentItem--;
                                    hi = currentItem;
                                    if (currentItem == 0) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } catch (IndexOutOfBoundsException e) {
                                break;
                            }
                        }
                    }

                    List<Long> hiDiscussion = new ArrayList<>();
                    if (hi != 0) {
                        // hiDiscussion holds the ids at indices 0 to hi - 1. An event is drawn
                        // with the highlighted icon when its id is in that list or when it has any
                        // bounty.
                        for (int j = 0; j <= hi - 1; j++) {
                            hiDiscussion.add(eventsList.get(j).getId());
                        }
                    }

                    // loDiscussion covers indices from hi - 1 (or 0 when hi is 0) up to size - hi
                    // - 1; for 10 events and hi 3 that is indices 2 to 6.
                    int lo = eventsList.size() - hi;
                    List<Long> loDiscussion = new ArrayList<>();
                    int hiNum = hi == 0 ? 0 : (hi - 1);
                    for (int j = hiNum; j <= lo - 1; j++) {
                        loDiscussion.add(eventsList.get(j).getId());
                    }

                    for (EventData item : eventsList) {

                        // Only the expired and banned flags are checked here, not the expiration
                        // timestamp.
                        if (!item.isEventExpired() && !item.isBanned()) {
                            boolean isHiDiscussionEvent = hiDiscussion.contains(item.getId());
                            boolean hasBounty = item.getTotalBounty() > 0;
                            // The second argument is always false here; the third picks the
                            // highlighted icon.
                            BitmapDescriptor desc = ResourceUtil.getMapMarkerIcon(item.getEventType(),
                                    false, isHiDiscussionEvent || hasBounty);
                            LatLng latLng = new LatLng(item.getLatitude(), item.getLongitude());

                            String snippet = context.getString(R.string.lat_lon) + item.getLatitude() + ", " + item.getLongitude();
                            // Markers start hidden, and the title holds the event id as a string.
                            MarkerOptions options = new MarkerOptions()
                                    .position(latLng)
                                    .icon(desc)
                                    .snippet(snippet)
                                    .title(String.valueOf(item.getId()))
                                    .visible(false)
                                    .title(item.getId() + "");
                            // markerList only grows here, on an AsyncTask thread. Call
                            // clearMarkerList before calling addMarkers again, or the same events
                            // are added twice. Read getMarkerList only after markersAdded fires.
                            markerList.add(options);
                        }
                    }

                }
                markersAdded.postValue(true);
            }
        });

    }

    /**
     * Returns the live list, not a copy, so later changes by addMarkers or clearMarkerList reach
     * callers holding it.
     */
    public ArrayList<MarkerOptions> getMarkerList() {
        return markerList;
    }

    public void clearMarkerList() {
        // Should not run while an addMarkers task is still adding, since both change the same
        // ArrayList.
        markerList.clear();
    }
}
