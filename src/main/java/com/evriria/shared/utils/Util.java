/*
 * Toasts go through BountyApp's context, so no activity is needed. Service texts pass through
 * decodeUrl, removeSpec and the whitespace helper before display. Dates use US English patterns.
 * Every address overload feeds one private formatter, whose result is URL-decoded. A creator type
 * containing registered or admin shows the shield.
 */
package com.evriria.shared.utils;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.evriria.app.BountyApp;
import com.evriria.app.admin.data.ReportedEvent;
import com.evriria.app.me.MeData;
import com.evriria.app.unused.EventData;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.obfuscate.ProfanityFilter;

import org.apache.commons.lang3.StringUtils;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: toasts, the texts of event cards and messages, and the
 * user checks.
 */
public class Util {

    /**
     * Call from the main thread, since a Toast needs a Looper.
     */
    public static void showToast(@StringRes int message) {
        showToast(BountyApp.getContext().getString(message));
    }

    public static void showToast(String message) {
        Toast.makeText(BountyApp.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String message) {
        Toast.makeText(BountyApp.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /** A user is new until the service has given this device a user id. */
    public static boolean isNewUser() {
        return StringUtils.isEmpty(LocalData.User.getUserId());
    }

    public static boolean isRegOrAdmin(String userType) {
        // A case-sensitive substring test: "registered_user" matches, "ADMIN" does not, and null
        // never does.
        return userType != null && (userType.contains("registered") || userType.contains("admin"));
    }

    /** Texts travel URL-encoded; a text that isn't decodes to itself. */
    public static String decodeUrl(String text) {
        if (text == null) return "";
        try {
            // Turns + into a space and each %xx into a byte, so "a%20b+c" becomes "a b c". A
            // malformed escape throws, and the text then comes back unchanged.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** Drops the JSON quoting and brackets a pushed or returned text may carry. */
    public static String removeSpec(String text) {
        // Removes quotes, braces, brackets and backslashes anywhere in the text, so ["hi"] becomes
        // hi.
        return text == null ? "" : text.replaceAll("[\"{}\\[\\]\\\\]", "").trim();
    }

    public static String removeExtraWhiteSpace(String text) {
        // Trims the ends and collapses every run of whitespace, so "  a \n b " becomes "a b".
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    public static String getTimeAgo(Context context, long timestamp) {
        // Measured against now at minute resolution, giving text such as "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getReplyDate(long timestamp) {
        // A new formatter on each call, so no instance is shared across threads; Locale.US keeps
        // month names in English.
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(timestamp));
    }

    public static String getReplyTime(long timestamp) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(timestamp));
    }

    public static String getFormattedDate(Date date) {
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);
    }

    public static String getFormattedTime(Date date) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /** "Expires in …" while the time lies ahead, "Expired" once past. */
    public static String getFutureTime(long timestamp) {
        long now = System.currentTimeMillis();
        // A timestamp equal to now already counts as expired.
        if (timestamp <= now) return "Expired";
        return "Expires " + DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS);
    }

    public static CharSequence getEventType(String eventType) {
        return decodeUrl(eventType);
    }

    public static CharSequence getEventDesc(String description, Context context) {
        // A null description is filtered as empty text.
        return ProfanityFilter.getFilteredText(description == null ? "" : description);
    }

    /** The shield marks events whose creator is a registered user or an admin. */
    public static int getShieldVisibility(EventData event) {
        return isRegOrAdmin(event.getEventCreatorType()) ? View.VISIBLE : View.GONE;
    }

    public static int getShieldVisibility(ReportedEvent event) {
        return isRegOrAdmin(event.getEventCreatorType()) ? View.VISIBLE : View.GONE;
    }

    public static String getAddressString(EventData e) {
        return address(e.getStreetAddress(), e.getCity(), e.getState(), e.getZip());
    }

    public static String getAddressString(ReportedEvent e) {
        return address(e.getStreetAddress(), e.getCity(), e.getState(), e.getZip());
    }

    public static String getAddressString(MeData e) {
        // The numeric zip is turned into text first.
        return address(e.getStreetAddress(), e.getCity(), e.getState(), String.valueOf(e.getZip()));
    }

    private static String address(String street, String city, String state, String zip) {
        // A null part prints as the text null, because StringUtils.trim keeps null and %s prints
        // it. Decoding runs on the joined string, so an encoded part such as "12%20Main" reads "12
        // Main".
        return decodeUrl(String.format("%s, %s, %s %s", StringUtils.trim(street), StringUtils.trim(city),
                StringUtils.trim(state), StringUtils.trim(zip)));
    }

    public static String buildStreetViewUrl(String lat, String lng, Context context) {
        // The coordinates are joined with a comma into the location parameter of a 600x300 Street
        // View image request.
        return "https://maps.googleapis.com/maps/api/streetview?size=600x300&location=" + lat + "," + lng;
    }
}
