/*
 * Supplies address suggestions for an auto-complete text field. The filter's performFiltering runs
 * on the Filter's worker thread and calls autocomplete. autocomplete makes a blocking HTTP request
 * and collects each prediction's description. publishResults then runs on the UI thread and moves
 * those strings into results, which getCount and getItem read in place of ArrayAdapter's own
 * storage.
 */
package com.evriria.app.event;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;

import com.evriria.ObserverUtils;
import com.evriria.shared.tor.TorStatus;
import com.evriria.shared.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/** Address suggestions for the typed text, from the places autocomplete service. */
public class GooglePlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaces ArrayAdapter's internal list, which is why getCount and getItem are overridden to
     * read this one.
     */
    private final List<String> results = new ArrayList<>();

    public GooglePlacesAutocompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public String getItem(int index) {
        return results.get(index);
    }

    private List<String> autocomplete(String input) {
        List<String> list = new ArrayList<>();
        HttpUrl url = HttpUrl.get("https://maps.googleapis.com/maps/api/place/autocomplete/json").newBuilder()
                .addQueryParameter("input", input).build();
        // Tor status is checked on every request, so connecting or disconnecting while the user
        // types changes which client NetworkUtil supplies for the next lookup.
        boolean tor = ObserverUtils.torObserver.getTorStatus() == TorStatus.CONNECTED;
        try (Response response = NetworkUtil.INSTANCE.getHttpClient(getContext(), tor)
                .newCall(new Request.Builder().url(url).build()).execute()) {
            JSONArray predictions = new JSONObject(response.body().string()).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                list.add(predictions.getJSONObject(i).getString("description"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves count at zero, which publishResults treats as no
                // suggestions.
                if (constraint != null) {
                    List<String> list = autocomplete(constraint.toString());
                    filterResults.values = list;
                    filterResults.count = list.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Cleared first, so an empty or failed lookup leaves no stale suggestions behind.
                // Invalidation then tells the view that the data is gone.
                results.clear();
                if (filterResults != null && filterResults.count > 0) {
                    results.addAll((List<String>) filterResults.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
