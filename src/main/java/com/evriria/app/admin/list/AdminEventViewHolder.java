/*
 * Binds one ReportedEvent into an admin event card and lets the card flip between a summary face
 * and a description face. The adapter creates the holder, which looks up every child view once.
 * init then runs on each bind and rewrites text, visibility and both click listeners, so a
 * recycled holder shows only the new event. The two button listeners only swap the visibility of
 * the two faces, the address box and the buttons themselves, and report nothing back to the
 * adapter.
 */
package com.evriria.app.admin.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evriria.R;
import com.evriria.app.admin.data.ReportedEvent;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class AdminEventViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used only for resource string lookups in init. It is set once from the adapter's context.
     */
    private final Context context;
    public View view;
    /**
     * Id of the last bound event, copied in init. It keeps its previous value when init receives
     * null.
     */
    public long id;
    public ImageView imgUserCreated;
    public TextView createdByUser;
    public TextView eventType;
    public TextView eventDate;
    public TextView eventTime;
    public LinearLayout addressBox;
    public TextView eventStreet;
    public TextView eventCity;
    public TextView eventState;
    public TextView eventZip;
    public TextView bounty;
    public TextView eventDescriptionTitle;
    public TextView eventDescription;

    public ImageView seeDescriptionButton;
    public ImageView seeSummaryButton;
    LinearLayout eventCardShowSummary;
    LinearLayout eventCardShowDescription;

    /**
     * Finds every child view once at creation, so later binds reuse the same references instead of
     * searching the layout again.
     */
    public AdminEventViewHolder(Context context, View itemView, boolean singleSelect) {
        super(itemView);
        this.context = context;
        this.view = itemView;
        createdByUser = view.findViewById(R.id.createdByUser);
        eventType = view.findViewById(R.id.eventType);
        eventDate = view.findViewById(R.id.eventDate);
        eventTime = view.findViewById(R.id.eventTime);
        addressBox = view.findViewById(R.id.addressBox);
        eventStreet = view.findViewById(R.id.eventStreet);
        eventCity = view.findViewById(R.id.eventCity);
        eventState = view.findViewById(R.id.eventState);
        eventZip = view.findViewById(R.id.eventZip);
        bounty = view.findViewById(R.id.bounty);
        eventDescriptionTitle = view.findViewById(R.id.event_description_title);
        eventDescription = view.findViewById(R.id.event_description);
        seeDescriptionButton = view.findViewById(R.id.see_description_icon);
        seeSummaryButton = view.findViewById(R.id.see_description_title_icon);
        eventCardShowSummary = view.findViewById(R.id.event_summary_layout);
        eventCardShowDescription = view.findViewById(R.id.event_description_layout);
        imgUserCreated = view.findViewById(R.id.img_user_created);
    }

    /**
     * Fills the card from eventData. A null argument changes nothing, so every view and listener
     * stays as the previous bind left it.
     */
    public void init(ReportedEvent eventData) {
        if (eventData != null) {
            // Util decides from the event whether the creator shield icon is visible.
            imgUserCreated.setVisibility(Util.getShieldVisibility(eventData));
            DecimalFormat df = new DecimalFormat("#.##");
            // The timestamp is wrapped in a Date once and passed to both the date formatter and
            // the time formatter.
            Date date = new Date(eventData.getEventTimestamp());
            id = eventData.getId();
            createdByUser.setText(eventData.getEventCreator());
            eventType.setText(Util.getEventType(eventData.getEventType()));
            eventDate.setText(Util.getFormattedDate(date));
            eventTime.setText(Util.getFormattedTime(date));

            // Each address part is trimmed, given its separator (a trailing space, or a comma and
            // space after the city) and then URL-decoded. The zip is only converted to text before
            // decoding.
            eventStreet.setText(Util.decodeUrl(String.format("%s ", StringUtils.trim(eventData.getStreetAddress()))));
            eventCity.setText(Util.decodeUrl(String.format("%s, ", StringUtils.trim(eventData.getCity()))));
            eventState.setText(Util.decodeUrl(String.format("%s ", StringUtils.trim(eventData.getState()))));
            eventZip.setText(Util.decodeUrl(String.valueOf(eventData.getZip())));

            // An id of -1 marks a placeholder entry, so the title and the body both show the
            // welcome text instead of a description.
            if (eventData.getId() == -1)
            {
                eventDescriptionTitle.setText(context.getString(R.string.welcome_create_your_own_event));
                eventDescription.setText(context.getString(R.string.welcome_create_your_own_event));
            } else {
                eventDescriptionTitle.setText(Util.getEventDesc(eventData.getDescription(), context));
                eventDescription.setText(Util.getEventDesc(eventData.getDescription(), context));
            }
            // The total bounty is inserted as its string form followed by the mBTC unit, with no
            // rounding here.
            bounty.setText(String.format("%s mBTC", eventData.getTotalBounty()));

            // Summary is the default face. Both faces, the address box and both buttons are set
            // explicitly because a recycled holder may still be showing the description face.
            eventCardShowSummary.setVisibility(View.VISIBLE);
            addressBox.setVisibility(View.VISIBLE);
            eventCardShowDescription.setVisibility(View.GONE);
            seeDescriptionButton.setVisibility(View.VISIBLE);
            seeSummaryButton.setVisibility(View.GONE);

            // Listeners are set again on every bind, replacing the previous ones. A click only
            // animates the button and swaps the faces.
            seeDescriptionButton.setOnClickListener(view -> {
                AnimateButtonKt.animateButton(seeDescriptionButton);
                eventCardShowSummary.setVisibility(View.GONE);
                addressBox.setVisibility(View.GONE);
                eventCardShowDescription.setVisibility(View.VISIBLE);
                seeDescriptionButton.setVisibility(View.GONE);
                seeSummaryButton.setVisibility(View.VISIBLE);
            });

            // Exact inverse of the description listener, restoring the same state that the bind
            // sets.
            seeSummaryButton.setOnClickListener(view -> {
                AnimateButtonKt.animateButton(seeSummaryButton);
                eventCardShowSummary.setVisibility(View.VISIBLE);
                addressBox.setVisibility(View.VISIBLE);
                eventCardShowDescription.setVisibility(View.GONE);
                seeDescriptionButton.setVisibility(View.VISIBLE);
                seeSummaryButton.setVisibility(View.GONE);
            });
        }
    }
}
