/*
 * Binds MeData rows into card_me views. It fills the address and status text, picks colours, icon
 * and caption from the status word and item type, and shows the mBTC label for some statuses. What
 * a tap does depends on itemType and the exact status word. An Event row opens its detail, a
 * Payment row reading Collect asks to collect, and an Unpaid Bounty row asks to release unless its
 * expiration has passed, in which case a toast shows. All actions go through the
 * OnMeActionListener given to the constructor, and setData replaces the whole list.
 */
package com.evriria.app.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.shared.utils.Util;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MeRecyclerViewAdapter extends RecyclerView.Adapter<MeRecyclerViewAdapter.ViewHolder> {

    /**
     * The adapter's own list. setData fills it by copying, so it never aliases the caller's list.
     */
    ArrayList<MeData> meList = new ArrayList<>();
    private Context context;
    /**
     * Points to this adapter and is passed into the listener callbacks.
     */
    MeRecyclerViewAdapter meRecyclerViewAdapter;
    private OnMeActionListener onMeActionListener;


    public MeRecyclerViewAdapter(Context context, OnMeActionListener onMeActionListener) {
        this.context = context;
        meRecyclerViewAdapter = this;
        this.onMeActionListener = onMeActionListener;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_me, parent, false);
        return new ViewHolder(view);
    }




    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final MeData meData = meList.get(holder.getAdapterPosition());

        holder.hiddenItemId.setText(Long.toString(meData.getItemId()));
        holder.meMiddleDetailsLine1.setText(Util.decodeUrl(meData.getEventType()));
        holder.meMiddleDetailsLine2.setText(Util.decodeUrl(StringUtils.trim(meData.getStreetAddress())));
        // Joins city, state and zip, then trims the whole line. City " Austin ", state "TX", zip
        // "78701" gives "Austin, TX 78701". With an empty zip the trailing space is dropped,
        // giving "Austin, TX".
        holder.meMiddleDetailsLine3.setText(Util.decodeUrl(StringUtils.trim(StringUtils.trim(meData.getCity()) + ", " + StringUtils.trim(meData.getState()) + " " + meData.getZip())));

        // Calls trim directly, so the status line must be non-null. For example, "Unpaid" shows as
        // "Unpaid:".
        holder.meRightDetailsLine1.setText(meData.getMeRightDetailsLine1().trim() + ":");
        holder.meRightDetailsLine2.setText(meData.getMeRightDetailsLine2());

        // The checks run in order with case-sensitive substring matches, so a status containing
        // both Expired and Collect turns red. The mBTC label always takes the same colour as the
        // two status lines.
        if(meData.getMeRightDetailsLine1().contains("Unpaid") || meData.getMeRightDetailsLine1().contains("Expired")) {
            holder.meRightDetailsLine1.setTextColor(ContextCompat.getColor(context, R.color.bounty_red));
            holder.mBtcLabel.setTextColor(ContextCompat.getColor(context, R.color.bounty_red));
            holder.meRightDetailsLine2.setTextColor(ContextCompat.getColor(context, R.color.bounty_red));
        } else if (meData.getMeRightDetailsLine1().contains("Collect") || meData.getMeRightDetailsLine1().contains("Expires")) {
            holder.meRightDetailsLine1.setTextColor(ContextCompat.getColor(context, R.color.eventType));
            holder.mBtcLabel.setTextColor(ContextCompat.getColor(context, R.color.eventType));
            holder.meRightDetailsLine2.setTextColor(ContextCompat.getColor(context, R.color.eventType));
        } else {
            holder.meRightDetailsLine1.setTextColor(ContextCompat.getColor(context, R.color.colorAccentLight));
            holder.mBtcLabel.setTextColor(ContextCompat.getColor(context, R.color.colorAccentLight));
            holder.meRightDetailsLine2.setTextColor(ContextCompat.getColor(context, R.color.colorAccentLight));
        }

        // Shows the label for Collect, Unpaid, Paid and Processing, so "Paid" shows it and
        // "Expired" hides it. Visibility is set on every bind because holders are reused.
        if(meData.getMeRightDetailsLine1().contains("Collect") || meData.getMeRightDetailsLine1().contains("Unpaid") || meData.getMeRightDetailsLine1().contains("Paid") || meData.getMeRightDetailsLine1().contains("Processing"))
            holder.mBtcLabel.setVisibility(View.VISIBLE);
        else
            holder.mBtcLabel.setVisibility(View.GONE);

        // A switch on a String needs a non-null itemType. Bounty and Payment share the Kudo
        // caption and icon.
        switch (meData.getItemType()) {
            case "Event":
                holder.itemTypeAsMeImageCaption.setText("Event");
                holder.meImage.setImageResource(R.drawable.me_ic_calendar);
                break;
            case "Bounty":
            case "Payment":
                holder.itemTypeAsMeImageCaption.setText("Kudo");
                holder.meImage.setImageResource(R.drawable.me_ic_kudo);
                break;
            default:
                break;
        }

        // Captured into the click lambda together with meData, so a tap acts on the row as it was
        // bound. Each bind installs a fresh listener, replacing the one a reused holder had.
        final String itemType = meData.getItemType();
        holder.rootView.setOnClickListener(v -> {
            switch (itemType) {
                case "Event":
                    //open event
                    onMeActionListener.onSelectEventFromMe(meData.getEventId());
                break;
                // Uses exact equality here, unlike the substring colour checks, so "Collect" acts
                // and "Collect now" does nothing.
                case "Payment":
                    //catch the one case of payment where there's option to collect reward payment (vs just info on status of payment)
                    if (meData.getMeRightDetailsLine1().equals("Collect")) {
                        onMeActionListener.onSelectReceivePayment(meData, meRecyclerViewAdapter);
                    }
                break;
                case "Bounty":
                    //catch the one case of bounty where there's option to releaseBounty kudo (vs just info on status of kudo)
                    if (meData.getMeRightDetailsLine1().equals("Unpaid")) {
                        // Tests the text from getFutureTime for either expired marker. If one is
                        // found, a toast replaces the release action; otherwise the listener opens
                        // release.
                        String expirationTime = Util.getFutureTime(meData.getExpirationTimestamp());
                        if (expirationTime.contains("Expired") || expirationTime.contains("Expirada")) {
                            Toast.makeText(holder.rootView.getContext(), R.string.kudo_released_for_expired_event, Toast.LENGTH_SHORT).show();
                        } else {
                            onMeActionListener.onSelectReleaseBounty(meData, meRecyclerViewAdapter);
                        }
                    }
                break;
            }
        });
    }



    @Override
    public int getItemCount() {
        return meList.size();
    }



    /**
     * Clears, then copies. Passing meList itself would therefore leave it empty, and a null
     * argument throws. notifyDataSetChanged then rebinds every visible row.
     */
    public void setData(ArrayList<MeData> updatedMeList) {
        meList.clear();
        meList.addAll(updatedMeList);
        notifyDataSetChanged();
    }



    /**
     * Looks up each card view once per inflated card, so binding does not repeat findViewById. As
     * an inner class, each holder keeps a reference to the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        public TextView meMiddleDetailsLine1;
        public TextView meMiddleDetailsLine2;
        public TextView meMiddleDetailsLine3;
        public TextView meRightDetailsLine1;
        public TextView meRightDetailsLine2;
        TextView mBtcLabel;
        public ImageView meImage;
        public TextView itemTypeAsMeImageCaption;
        public LinearLayout rootView;
        public TextView hiddenItemId;

        public ViewHolder(final View itemView) {
            super(itemView);

            view = itemView;
            hiddenItemId = view.findViewById(R.id.hidden_card_me_item_id);
            meImage = view.findViewById(R.id.card_me_image);
            itemTypeAsMeImageCaption  = view.findViewById(R.id.card_me_item_type);
            meMiddleDetailsLine1 = view.findViewById(R.id.card_me_middle_details_line_1); // Event type
            meMiddleDetailsLine2 = view.findViewById(R.id.card_me_middle_details_line_2); // Location
            meMiddleDetailsLine3 = view.findViewById(R.id.card_me_middle_details_line_3); // Location
            meRightDetailsLine1 = view.findViewById(R.id.card_me_right_details_line_1);
            meRightDetailsLine2 = view.findViewById(R.id.card_me_right_details_line_2);
            mBtcLabel = view.findViewById(R.id.card_me_mBTC);
            rootView = view.findViewById(R.id.root_view);

        }



    }

}
