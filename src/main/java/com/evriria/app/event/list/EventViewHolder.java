/*
 * Binds one event record to a recycled list card and forwards the user's taps to an
 * OnEventActionListener. The constructor looks up every child view once. init must run on each
 * bind: it fills the texts and favourite icon, resets the summary/description toggle and the
 * report button, and replaces every click handler. setStreetViewImage loads a street-view bitmap
 * with Glide and uses Palette to choose between the picture and the error state. The id field is
 * shared between the two: init writes it, and the asynchronous palette callback reads it to drop
 * results that arrive for an event the card no longer shows.
 */
package com.evriria.app.event.list;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evriria.R;
import com.evriria.app.event.interfaces.OnEventActionListener;
import com.evriria.app.home.HomeActivity;
import com.evriria.app.unused.EventData;
import com.evriria.shared.utils.AnimateButtonKt;
import com.evriria.shared.utils.Util;

import java.text.DecimalFormat;
import java.util.Date;

public class EventViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used for string resources, the report dialog, Glide requests and color lookups.
     */
    private final Context context;

    public TextView createdByUser,
            eventType,
            eventDate,
            eventTime,
            eventStreet,
            eventCity,
            eventState,
            eventZip,
            eventAddress,
            bounty,
            eventDescriptionTitle,
            eventDescription,
            eventExpiry;
    public ImageView streetView, imgError, seeDescriptionButton, seeSummaryButton, reportEventButton,
            imgLike, imgUserCreated, event_street_view_overlay, event_bottom_overlay;
    public View view;
    /**
     * Receives the favourite, select and report actions for whatever event is bound at the time of
     * the tap.
     */
    private final OnEventActionListener actionListener;

    LinearLayout eventCardShowSummary, eventCardShowDescription;

    /**
     * Id of the event currently bound, written by init before the image load starts and compared
     * in the palette callback to detect rebinding.
     */
    public long id;

    public EventViewHolder(Context context, View itemView, OnEventActionListener actionListener) {
        super(itemView);
        this.context = context;
        view = itemView;
        createdByUser = itemView.findViewById(R.id.createdByUser);
        eventType = itemView.findViewById(R.id.eventType);
        eventDate = itemView.findViewById(R.id.eventDate);
        eventTime = itemView.findViewById(R.id.eventTime);
        eventStreet = itemView.findViewById(R.id.eventStreet);
        eventCity = itemView.findViewById(R.id.eventCity);
        eventState = itemView.findViewById(R.id.eventState);
        eventZip = itemView.findViewById(R.id.eventZip);
        eventAddress = itemView.findViewById(R.id.eventAddress);
        bounty = itemView.findViewById(R.id.bounty);
        eventDescriptionTitle = itemView.findViewById(R.id.event_description_title);
        eventDescription = itemView.findViewById(R.id.event_description);
        eventExpiry = itemView.findViewById(R.id.new_event_expiration_label);
        streetView = itemView.findViewById(R.id.event_street_view);
        imgError = itemView.findViewById(R.id.eventErrorMessage);
        seeDescriptionButton = itemView.findViewById(R.id.see_description_icon);
        seeSummaryButton = itemView.findViewById(R.id.see_description_title_icon);
        reportEventButton = itemView.findViewById(R.id.btnContentModerate);
        eventCardShowSummary = itemView.findViewById(R.id.event_summary_layout);
        eventCardShowDescription = itemView.findViewById(R.id.event_description_layout);
        imgLike = itemView.findViewById(R.id.img_like);
        imgUserCreated = itemView.findViewById(R.id.imgUserCreated);
        event_street_view_overlay = itemView.findViewById(R.id.event_street_view_overlay);
        event_bottom_overlay = itemView.findViewById(R.id.event_bottom_overlay);

        this.actionListener = actionListener;
    }

    public void init(EventData eventData, int position) {
        // On null the card keeps the texts and listeners from its previous bind.
        if (eventData == null) return;

        imgUserCreated.setVisibility(Util.getShieldVisibility(eventData));
        imgLike.setImageResource(eventData.isFavorite() ? R.drawable.ic_fav : R.drawable.ic_not_fav);
        // The icon flips right away, without waiting for the listener's result, and the position
        // is the one given at bind time.
        imgLike.setOnClickListener(view -> {
            if (eventData.isFavorite()) {
                actionListener.removeFavouriteEvent(Long.toString(eventData.getId()), position);
                imgLike.setImageResource(R.drawable.ic_not_fav);
            } else {
                actionListener.addFavouriteEvent(Long.toString(eventData.getId()), position);
                imgLike.setImageResource(R.drawable.ic_fav);
            }
        });

        DecimalFormat value = new DecimalFormat("#.##");
        // The timestamp is read as milliseconds since the epoch, and one Date feeds both the date
        // and the time labels.
        Date date = new Date(eventData.getEventTimestamp());

        // Must be set in every bind so that pending palette callbacks for the card's former event
        // see a mismatch and stop.
        id = eventData.getId();

        eventExpiry.setText(Util.getFutureTime(eventData.getEventExpirationTimestamp()));
        setStreetViewImage(streetView, eventData, imgError, event_street_view_overlay, event_bottom_overlay);
        createdByUser.setText(eventData.getEventCreator());
        eventType.setText(Util.getEventType(eventData.getEventType()));
        eventDate.setText(Util.getFormattedDate(date));
        eventTime.setText(Util.getFormattedTime(date));
        eventAddress.setText(Util.getAddressString(eventData));
        //Create new event
        if (eventData.getId() == -1) {
            eventDescriptionTitle.setText(context.getString(R.string.welcome_create_your_own_event));
            eventDescription.setText(context.getString(R.string.welcome_create_your_own_event));
        } else if (eventData.getEventReported() >= 3) {
            String m = "<b>" + context.getString(R.string.content_moderated) + "</b>";
            eventDescriptionTitle.setText(HtmlCompat.fromHtml(m, HtmlCompat.FROM_HTML_MODE_COMPACT));
            eventDescription.setText(HtmlCompat.fromHtml(m, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            eventDescriptionTitle.setText(Util.getEventDesc(eventData.getDescription(), context));
            eventDescription.setText(Util.getEventDesc(eventData.getDescription(), context));
        }
        // The %d conversion needs getTotalBounty to return an integral type, and the number is
        // formatted in the default locale.
        bounty.setText(String.format("Kudo(mBTC): %d", eventData.getTotalBounty()));

        //default state
        eventCardShowSummary.setVisibility(View.VISIBLE);
        // Holders are recycled, so a card left showing the description must be put back to the
        // summary here, or the next event would open expanded.
        eventCardShowDescription.setVisibility(View.GONE);
        seeDescriptionButton.setVisibility(View.VISIBLE);
        seeSummaryButton.setVisibility(View.GONE);
        // A report disables the button only for the event it was made on, not for the next one
        // bound to this card.
        reportEventButton.setEnabled(true);

        // Tapping anywhere else on the card selects the whole event.
        view.setOnClickListener(v -> {
            actionListener.onEventSelected(eventData);
        });
        // This handler and the next one are mirror images, keeping exactly one panel and one
        // toggle icon visible at a time.
        seeDescriptionButton.setOnClickListener(v -> {
            AnimateButtonKt.animateButton(seeDescriptionButton);
            eventCardShowSummary.setVisibility(View.GONE);
            eventCardShowDescription.setVisibility(View.VISIBLE);
            seeDescriptionButton.setVisibility(View.GONE);
            seeSummaryButton.setVisibility(View.VISIBLE);
        });
        seeSummaryButton.setOnClickListener(v -> {
            AnimateButtonKt.animateButton(seeSummaryButton);
            eventCardShowSummary.setVisibility(View.VISIBLE);
            eventCardShowDescription.setVisibility(View.GONE);
            seeDescriptionButton.setVisibility(View.VISIBLE);
            seeSummaryButton.setVisibility(View.GONE);
        });

        // The negative button has no handler and only closes the dialog, so nothing is reported on
        // cancel.
        reportEventButton.setOnClickListener(v -> new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.report_this_event)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.report, (dialog, which) -> {
                    // The position is read when the report is confirmed, not at bind time, so it
                    // follows any moves since binding, and RecyclerView gives NO_POSITION if the
                    // card has been removed.
                    actionListener.reportEvent(Long.toString(eventData.getId()), getAdapterPosition());
                    // Stays disabled until the next init re-enables it for a fresh event.
                    reportEventButton.setEnabled(false);
                    dialog.dismiss();
                })
                .create()
                .show());
    }

    /**
     * The error view and both overlays are passed in so that one visibility rule covers the
     * failure path and the palette check.
     */
    private void setStreetViewImage(ImageView eventStreetView, EventData eventData, ImageView eventErrorMessage,
                                    ImageView event_street_overlay, ImageView event_bottom_overlay) {
        var streetViewUrl =
                Util.buildStreetViewUrl(String.valueOf(eventData.getLatitude()), String.valueOf(eventData.getLongitude()), context);

        // asBitmap yields a Bitmap that Palette can read, and DiskCacheStrategy.DATA caches the
        // downloaded data rather than transformed results.
        Glide.with(context)
                .asBitmap()
                .load(streetViewUrl)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                .listener(new RequestListener<Bitmap>() {
                    // Hides the picture and both overlays and shows the error view; returning
                    // false lets Glide go on with its own failure handling for the target.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        eventStreetView.setVisibility(View.GONE);
                        eventErrorMessage.setVisibility(View.VISIBLE);
                        event_street_overlay.setVisibility(View.GONE);
                        event_bottom_overlay.setVisibility(View.GONE);
                        return false;
                    }

                    // Returning false lets Glide place the bitmap into the target as usual, while
                    // the palette check decides afterwards which views are visible.
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                        if (resource != null) {
                            // Palette works off the main thread and calls back later, by which
                            // time the holder may have been rebound.
                            Palette.from(resource).generate(palette -> {
                                // A holder rebound to another event meanwhile keeps what that
                                // event's own load shows.
                                if (id != eventData.getId()) return;
                                // The error color resource is only the fallback used when Palette
                                // finds no dominant swatch.
                                var color = palette.getDominantColor(ContextCompat.getColor(context, R.color.street_view_error_color));

                                // A picture whose dominant color equals this constant is treated
                                // like a failed load and shown as the error state.
                                if (color == HomeActivity.STREET_ERROR_COLOR) {
                                    eventStreetView.setVisibility(View.GONE);
                                    eventErrorMessage.setVisibility(View.VISIBLE);
                                    event_street_overlay.setVisibility(View.GONE);
                                    event_bottom_overlay.setVisibility(View.GONE);
                                } else {
                                    event_street_overlay.setVisibility(View.VISIBLE);
                                    event_bottom_overlay.setVisibility(View.VISIBLE);
                                    eventStreetView.setVisibility(View.VISIBLE);
                                    eventErrorMessage.setVisibility(View.GONE);
                                    eventStreetView.setImageBitmap(resource);
                                }
                            });
                        }
                        return false;
                    }
                }).into(eventStreetView);
    }

}
