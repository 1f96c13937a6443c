/*
 * Hosts a RecyclerView of private-message threads driven by MessageRecyclerViewAdapter, plus a
 * layout for the no-messages state. The host activity must implement OnMessageSelectionListener.
 * onAttach stores that listener, onCreateView hands it to the adapter, and a tapped row reaches
 * the activity through it. The views sit in static fields that onDetach clears.
 */
package com.evriria.app.unused;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;

public class MessageFragment extends Fragment {

    /**
     * Static, so shared by every instance of this fragment and overwritten by whichever instance
     * last ran onCreateView.
     */
    public static RecyclerView recyclerView;
    public static RelativeLayout noPrivateMessagesLayout;
    private MessageRecyclerViewAdapter viewAdapter;
    private Context context;

    private OnMessageSelectionListener selectionListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        context = getActivity();
        // Redraws every row on each resume, since the adapter reads its rows from
        // Database.allPrivateMessages rather than from a list it owns.
        viewAdapter.notifyDataSetChanged();
    }

    public interface OnMessageSelectionListener {
        void onMessageSelected(long eventId);
    }

    public MessageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // Init RecyclerView
        recyclerView = view.findViewById(R.id.message_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // selectionListener is already set here because onAttach runs before onCreateView.
        viewAdapter = new MessageRecyclerViewAdapter(context, selectionListener);

        recyclerView.setAdapter(viewAdapter);

        // For No Private Message Layout
        noPrivateMessagesLayout = view.findViewById(R.id.no_private_message_layout);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException naming the host and the required interface when the
        // host does not implement the listener.
        if (context instanceof OnMessageSelectionListener) {
            selectionListener = (OnMessageSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + OnMessageSelectionListener.class.getName());
        }
    }

    /**
     * Drops the listener, adapter and view references when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        selectionListener = null;
        viewAdapter = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        noPrivateMessagesLayout = null;
    }

}
