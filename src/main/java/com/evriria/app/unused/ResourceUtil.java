/*
 * Turns event type strings into Google Maps marker icons in two sizes (small and large) and two
 * states (normal and selected). When the class loads, every static field renders one marker
 * drawable through getSmallIcon or getLargeIcon into a bitmap-backed BitmapDescriptor. Later
 * lookups only choose among those ready descriptors. getMapMarkerIcon takes the event type, the
 * selected flag and the size flag. It matches the type, ignoring case, against the EventTypes
 * constants and returns the matching cached descriptor, or the "other" one when nothing matches.
 * Because each field is built from BountyApp.getContext(), the first use of the class needs that
 * context to be ready.
 */
package com.evriria.app.unused;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.evriria.R;
import com.evriria.app.BountyApp;
import com.evriria.app.unused.list.EventTypes;
import com.evriria.shared.utils.Util;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

/**
 * Every field below is static and final, so each drawable is rasterised once, during class
 * initialisation, and every call to getMapMarkerIcon hands back one of these shared descriptor
 * objects. Class initialisation also relies on BitmapDescriptorFactory being usable at that
 * moment, since every field goes through it.
 */
public final class ResourceUtil {

    /**
     * Small, unselected markers. Each initializer calls getSmallIcon while the class is being
     * initialised. An exception from any one of them, such as a drawable that cannot be loaded,
     * fails the whole class initialisation rather than a single lookup.
     */
    private static final BitmapDescriptor arrestIcon = getSmallIcon(R.drawable.ic_marker_arrest);
    private static final BitmapDescriptor arsonIcon = getSmallIcon(R.drawable.ic_marker_arson);
    private static final BitmapDescriptor assaultIcon = getSmallIcon(R.drawable.ic_marker_assault);
    /**
     * Besides serving its own kind, this small "other" marker is the default result of
     * getMapMarkerIcon for small, unselected lookups whose type matches no branch.
     */
    private static final BitmapDescriptor otherIcon = getSmallIcon(R.drawable.ic_marker_other);
    private static final BitmapDescriptor burglaryIcon = getSmallIcon(R.drawable.ic_marker_burglary);
    private static final BitmapDescriptor robberyIcon = getSmallIcon(R.drawable.ic_marker_robbery);
    private static final BitmapDescriptor shootingIcon = getSmallIcon(R.drawable.ic_marker_shooting);
    private static final BitmapDescriptor theftIcon = getSmallIcon(R.drawable.ic_marker_theft);
    private static final BitmapDescriptor vandalismIcon = getSmallIcon(R.drawable.ic_marker_vandalism);
    /**
     * Declaration order here differs from the order the lookup chains test types in. Neither order
     * matters, because each initializer only calls getSmallIcon and reads no other field.
     */
    private static final BitmapDescriptor recommendationRequestIcon = getSmallIcon(R.drawable.ic_marker_recommendation_request);
    private static final BitmapDescriptor localPoliticsIcon = getSmallIcon(R.drawable.ic_marker_local_politics);
    private static final BitmapDescriptor drugOffenseIcon = getSmallIcon(R.drawable.ic_marker_drug_offense);
    private static final BitmapDescriptor drunkenessIcon = getSmallIcon(R.drawable.ic_marker_drunkeness);
    private static final BitmapDescriptor familyOffenseIcon = getSmallIcon(R.drawable.ic_marker_family_offense);
    private static final BitmapDescriptor homicideIcon = getSmallIcon(R.drawable.ic_marker_homicide);
    private static final BitmapDescriptor humanTraffickingIcon = getSmallIcon(R.drawable.ic_marker_human_trafficking);
    private static final BitmapDescriptor intoxicatedDrivingIcon = getSmallIcon(R.drawable.ic_marker_intoxicated_driving);
    private static final BitmapDescriptor kidnappingIcon = getSmallIcon(R.drawable.ic_marker_kidnapping);
    private static final BitmapDescriptor prostitutionIcon = getSmallIcon(R.drawable.ic_marker_prostitution);
    private static final BitmapDescriptor sexOffenseIcon = getSmallIcon(R.drawable.ic_marker_sex_offense);
    private static final BitmapDescriptor vehicleTheftIcon = getSmallIcon(R.drawable.ic_marker_vehicle_theft);
    private static final BitmapDescriptor weaponsViolationIcon = getSmallIcon(R.drawable.ic_marker_weapons_violation);
    private static final BitmapDescriptor lostItemIcon = getSmallIcon(R.drawable.ic_marker_lost_item);
    private static final BitmapDescriptor publicGatheringIcon = getSmallIcon(R.drawable.ic_marker_public_gathering);
    private static final BitmapDescriptor suspiciousActivityIcon = getSmallIcon(R.drawable.ic_marker_suspicious_activity);
    private static final BitmapDescriptor announcementIcon = getSmallIcon(R.drawable.ic_marker_announcement);

    /**
     * Small, selected markers, drawn from the *_selected drawables at the same 108 by 192 pixel
     * size as the unselected set. As a result, switching a marker between states never changes its
     * pixel size.
     */
    private static final BitmapDescriptor arrestSelectedIcon = getSmallIcon(R.drawable.ic_marker_arrest_selected);
    private static final BitmapDescriptor arsonSelectedIcon = getSmallIcon(R.drawable.ic_marker_arson_selected);
    private static final BitmapDescriptor assaultSelectedIcon = getSmallIcon(R.drawable.ic_marker_assault_selected);
    /**
     * Default result of getMapMarkerIcon for small, selected lookups with an unmatched type.
     */
    private static final BitmapDescriptor otherSelectedIcon = getSmallIcon(R.drawable.ic_marker_other_selected);
    private static final BitmapDescriptor robberySelectedIcon = getSmallIcon(R.drawable.ic_marker_robbery_selected);
    private static final BitmapDescriptor burglarySelectedIcon = getSmallIcon(R.drawable.ic_marker_burglary_selected);
    private static final BitmapDescriptor shootingSelectedIcon = getSmallIcon(R.drawable.ic_marker_shooting_selected);
    private static final BitmapDescriptor theftSelectedIcon = getSmallIcon(R.drawable.ic_marker_theft_selected);
    private static final BitmapDescriptor vandalismSelectedIcon = getSmallIcon(R.drawable.ic_marker_vandalism_selected);
    private static final BitmapDescriptor lostItemSelectedIcon = getSmallIcon(R.drawable.ic_marker_lost_item_selected);
    private static final BitmapDescriptor publicGatheringSelectedIcon = getSmallIcon(R.drawable.ic_marker_public_gathering_selected);
    private static final BitmapDescriptor suspiciousActivitySelectedIcon = getSmallIcon(R.drawable.ic_marker_suspicious_activity_selected);
    private static final BitmapDescriptor announcementSelectedIcon = getSmallIcon(R.drawable.ic_marker_announcement_selected);
    private static final BitmapDescriptor recommendationRequestSelectedIcon = getSmallIcon(R.drawable.ic_marker_recommendation_request_selected);
    private static final BitmapDescriptor localPoliticsSelectedIcon = getSmallIcon(R.drawable.ic_marker_local_politics_selected);
    private static final BitmapDescriptor drugOffenseSelectedIcon = getSmallIcon(R.drawable.ic_marker_drug_offense_selected);
    private static final BitmapDescriptor drunkenessSelectedIcon = getSmallIcon(R.drawable.ic_marker_drunkeness_selected);
    private static final BitmapDescriptor familyOffenseSelectedIcon = getSmallIcon(R.drawable.ic_marker_family_offense_selected);
    private static final BitmapDescriptor homicideSelectedIcon = getSmallIcon(R.drawable.ic_marker_homicide_selected);
    private static final BitmapDescriptor humanTraffickingSelectedIcon = getSmallIcon(R.drawable.ic_marker_human_trafficking_selected);
    private static final BitmapDescriptor intoxicatedDrivingSelectedIcon = getSmallIcon(R.drawable.ic_marker_intoxicated_driving_selected);
    private static final BitmapDescriptor kidnappingSelectedIcon = getSmallIcon(R.drawable.ic_marker_kidnapping_selected);
    private static final BitmapDescriptor prostitutionSelectedIcon = getSmallIcon(R.drawable.ic_marker_prostitution_selected);
    private static final BitmapDescriptor sexOffenseSelectedIcon = getSmallIcon(R.drawable.ic_marker_sex_offense_selected);
    private static final BitmapDescriptor vehicleTheftSelectedIcon = getSmallIcon(R.drawable.ic_marker_vehicle_theft_selected);
    private static final BitmapDescriptor weaponsViolationSelectedIcon = getSmallIcon(R.drawable.ic_marker_weapons_violation_selected);

    /**
     * Large markers start here and are rendered by getLargeIcon at 144 by 256 pixels. Normal and
     * selected variants are grouped in a different order from the small sets, which has no effect
     * because each initializer stands alone.
     */
    private static final BitmapDescriptor arrestIconBig = getLargeIcon(R.drawable.ic_marker_arrest);
    private static final BitmapDescriptor arrestSelectedIconBig = getLargeIcon(R.drawable.ic_marker_arrest_selected);
    private static final BitmapDescriptor arsonIconBig = getLargeIcon(R.drawable.ic_marker_arson);
    private static final BitmapDescriptor assaultIconBig = getLargeIcon(R.drawable.ic_marker_assault);
    /**
     * Default result of getMapMarkerIcon for large, unselected lookups with an unmatched type.
     */
    private static final BitmapDescriptor otherIconBig = getLargeIcon(R.drawable.ic_marker_other);
    private static final BitmapDescriptor robberyIconBig = getLargeIcon(R.drawable.ic_marker_robbery);
    private static final BitmapDescriptor burglaryIconBig = getLargeIcon(R.drawable.ic_marker_burglary);
    private static final BitmapDescriptor shootingIconBig = getLargeIcon(R.drawable.ic_marker_shooting);
    private static final BitmapDescriptor theftIconBig = getLargeIcon(R.drawable.ic_marker_theft);
    private static final BitmapDescriptor vandalismIconBig = getLargeIcon(R.drawable.ic_marker_vandalism);

    private static final BitmapDescriptor arsonSelectedIconBig = getLargeIcon(R.drawable.ic_marker_arson_selected);
    private static final BitmapDescriptor assaultSelectedIconBig = getLargeIcon(R.drawable.ic_marker_assault_selected);
    /**
     * Default result of getMapMarkerIcon for large, selected lookups with an unmatched type.
     */
    private static final BitmapDescriptor otherSelectedIconBig = getLargeIcon(R.drawable.ic_marker_other_selected);
    private static final BitmapDescriptor robberySelectedIconBig = getLargeIcon(R.drawable.ic_marker_robbery_selected);
    private static final BitmapDescriptor burglarySelectedIconBig = getLargeIcon(R.drawable.ic_marker_burglary_selected);
    private static final BitmapDescriptor shootingSelectedIconBig = getLargeIcon(R.drawable.ic_marker_shooting_selected);
    private static final BitmapDescriptor theftSelectedIconBig = getLargeIcon(R.drawable.ic_marker_theft_selected);
    private static final BitmapDescriptor vandalismSelectedIconBig = getLargeIcon(R.drawable.ic_marker_vandalism_selected);

    private static final BitmapDescriptor lostItemIconBig = getLargeIcon(R.drawable.ic_marker_lost_item);
    private static final BitmapDescriptor lostItemSelectedIconBig = getLargeIcon(R.drawable.ic_marker_lost_item_selected);
    private static final BitmapDescriptor publicGatheringIconBig = getLargeIcon(R.drawable.ic_marker_public_gathering);
    private static final BitmapDescriptor publicGatheringSelectedIconBig = getLargeIcon(R.drawable.ic_marker_public_gathering_selected);
    private static final BitmapDescriptor suspiciousActivityIconBig = getLargeIcon(R.drawable.ic_marker_suspicious_activity);
    private static final BitmapDescriptor suspiciousActivitySelectedIconBig = getLargeIcon(R.drawable.ic_marker_suspicious_activity_selected);
    private static final BitmapDescriptor announcementIconBig = getLargeIcon(R.drawable.ic_marker_announcement);
    private static final BitmapDescriptor announcementSelectedIconBig = getLargeIcon(R.drawable.ic_marker_announcement_selected);

    private static final BitmapDescriptor recommendationRequestIconBig = getLargeIcon(R.drawable.ic_marker_recommendation_request);
    private static final BitmapDescriptor localPoliticsIconBig = getLargeIcon(R.drawable.ic_marker_local_politics);
    private static final BitmapDescriptor recommendationRequestSelectedIconBig = getLargeIcon(R.drawable.ic_marker_recommendation_request_selected);
    private static final BitmapDescriptor localPoliticsSelectedIconBig = getLargeIcon(R.drawable.ic_marker_local_politics_selected);
    private static final BitmapDescriptor drugOffenseIconBig = getLargeIcon(R.drawable.ic_marker_drug_offense);
    private static final BitmapDescriptor drunkenessIconBig = getLargeIcon(R.drawable.ic_marker_drunkeness);
    private static final BitmapDescriptor familyOffenseIconBig = getLargeIcon(R.drawable.ic_marker_family_offense);
    private static final BitmapDescriptor homicideIconBig = getLargeIcon(R.drawable.ic_marker_homicide);
    private static final BitmapDescriptor humanTraffickingIconBig = getLargeIcon(R.drawable.ic_marker_human_trafficking);
    private static final BitmapDescriptor intoxicatedDrivingIconBig = getLargeIcon(R.drawable.ic_marker_intoxicated_driving);
    private static final BitmapDescriptor kidnappingIconBig = getLargeIcon(R.drawable.ic_marker_kidnapping);
    private static final BitmapDescriptor prostitutionIconBig = getLargeIcon(R.drawable.ic_marker_prostitution);
    private static final BitmapDescriptor sexOffenseIconBig = getLargeIcon(R.drawable.ic_marker_sex_offense);
    private static final BitmapDescriptor vehicleTheftIconBig = getLargeIcon(R.drawable.ic_marker_vehicle_theft);
    private static final BitmapDescriptor weaponsViolationIconBig = getLargeIcon(R.drawable.ic_marker_weapons_violation);

    private static final BitmapDescriptor drugOffenseSelectedIconBig = getLargeIcon(R.drawable.ic_marker_drug_offense_selected);
    private static final BitmapDescriptor drunkenessSelectedIconBig = getLargeIcon(R.drawable.ic_marker_drunkeness_selected);
    private static final BitmapDescriptor familyOffenseSelectedIconBig = getLargeIcon(R.drawable.ic_marker_family_offense_selected);
    private static final BitmapDescriptor homicideSelectedIconBig = getLargeIcon(R.drawable.ic_marker_homicide_selected);
    private static final BitmapDescriptor humanTraffickingSelectedIconBig = getLargeIcon(R.drawable.ic_marker_human_trafficking_selected);
    private static final BitmapDescriptor intoxicatedDrivingSelectedIconBig = getLargeIcon(R.drawable.ic_marker_intoxicated_driving_selected);
    private static final BitmapDescriptor kidnappingSelectedIconBig = getLargeIcon(R.drawable.ic_marker_kidnapping_selected);
    private static final BitmapDescriptor prostitutionSelectedIconBig = getLargeIcon(R.drawable.ic_marker_prostitution_selected);
    private static final BitmapDescriptor sexOffenseSelectedIconBig = getLargeIcon(R.drawable.ic_marker_sex_offense_selected);
    private static final BitmapDescriptor vehicleTheftSelectedIconBig = getLargeIcon(R.drawable.ic_marker_vehicle_theft_selected);
    /**
     * With this field, every event kind has a normal and a selected descriptor at both sizes: 26
     * kinds × 2 states × 2 sizes = 104 static descriptors, all built before the first lookup
     * returns.
     */
    private static final BitmapDescriptor weaponsViolationSelectedIconBig = getLargeIcon(R.drawable.ic_marker_weapons_violation_selected);

    /**
     * Rasterises the drawable with the given resource id into a new 108 by 192 pixel bitmap and
     * wraps it as a map marker descriptor. The size is 6 × 18 by 6 × 32, so the marker keeps an
     * 18:32 width-to-height ratio. Every call loads and draws again. It is the static fields above
     * that stop this work from repeating on each lookup.
     */
    public static BitmapDescriptor getSmallIcon(final int resourceId) {
        Drawable icon = ContextCompat.getDrawable(BountyApp.getContext(), resourceId);
        // A drawable scales itself to its bounds. Setting them to the full 108 × 192 area makes
        // the image fill the bitmap exactly. Smaller bounds would leave an empty margin, and
        // larger ones would be cut off at the bitmap edge.
        icon.setBounds(0, 0, 6 * 18, 6 * 32);
        // ARGB_8888 keeps an alpha channel, so transparent parts of the drawable stay transparent
        // on the map. At 4 bytes per pixel, one small bitmap holds 108 × 192 × 4 = 82,944 bytes.
        Bitmap bitmap = Bitmap.createBitmap(6 * 18, 6 * 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Renders the drawable into the bitmap behind the canvas. Nothing is shown on screen here.
        // The bitmap must be fully drawn before fromBitmap wraps it.
        icon.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Same steps as getSmallIcon, but with a factor of 8 instead of 6. 8 × 18 by 8 × 32 gives 144
     * by 256 pixels, one third larger on each side, and 144 × 256 × 4 = 147,456 bytes of pixels.
     * Across 52 small and 52 large fields, class loading allocates 52 × 82,944 + 52 × 147,456 =
     * 11,980,800 bytes of bitmap data.
     */
    public static BitmapDescriptor getLargeIcon(final int resourceId) {
        Drawable icon = ContextCompat.getDrawable(BountyApp.getContext(), resourceId);
        // The bounds and the bitmap dimensions are written as the same expressions. Changing one
        // without the other would stretch, crop or pad every large marker.
        icon.setBounds(0, 0, 8 * 18, 8 * 32);
        Bitmap bitmap = Bitmap.createBitmap(8 * 18, 8 * 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Finds a cached descriptor in three steps. First it picks the "other" fallback for the
     * requested size and state. Then it decodes the type string. Finally it walks the chain for
     * the requested size until a constant matches. Matching uses equalsIgnoreCase, so any casing
     * of a constant's text is accepted, and if two constants ever compared equal the earlier
     * branch would win. No bitmap work happens here. For example, a type equal to EventTypes.THEFT
     * ignoring case, with selected true and bigIcon false, skips the large chain, reaches the
     * THEFT branch of the small chain and returns theftSelectedIcon.
     */
    public static BitmapDescriptor getMapMarkerIcon(final String eventType,
            final boolean selected, final boolean bigIcon) {

        // Unknown types fall back to the "other" marker of the asked size
        BitmapDescriptor res = bigIcon ? (selected ? otherSelectedIconBig : otherIconBig) : (selected ? otherSelectedIcon : otherIcon);
        // Every branch compares the EventTypes constants against the string returned by
        // Util.decodeUrl, not against the eventType argument as passed in.
        final String type = Util.decodeUrl(eventType);

        // The size flag picks one of two parallel chains that test the same 25 types in the same
        // order, and each branch then applies the selected flag. A new event type needs its four
        // fields plus a branch in both chains. Otherwise, in any chain that lacks it, it quietly
        // gets the "other" marker.
        if (bigIcon) {
            // No branch tests for an "other" type. The "other" marker is reached only through the
            // default set before the decode, which covers both unlisted strings and any type whose
            // text matches no constant.
            if (type.equalsIgnoreCase(EventTypes.ARREST)) {
                res = selected ? arrestSelectedIconBig : arrestIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.ARSON)) {
                res = selected ? arsonSelectedIconBig : arsonIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.ASSAULT)) {
                res = selected ? assaultSelectedIconBig : assaultIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.BURGLARY)) {
                res = selected ? burglarySelectedIconBig : burglaryIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.ROBBERY)) {
                res = selected ? robberySelectedIconBig : robberyIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.SHOOTING)) {
                res = selected ? shootingSelectedIconBig : shootingIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.THEFT)) {
                res = selected ? theftSelectedIconBig : theftIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.VANDALISM)) {
                res = selected ? vandalismSelectedIconBig : vandalismIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.LOST_ITEM)) {
                res = selected ? lostItemSelectedIconBig : lostItemIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.PUBLIC_GATHERING)) {
                res = selected ? publicGatheringSelectedIconBig : publicGatheringIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.SUSPICIOUS_ACTIVITY)) {
                res = selected ? suspiciousActivitySelectedIconBig : suspiciousActivityIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.ANNOUNCEMENT)) {
                res = selected ? announcementSelectedIconBig : announcementIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.RECOMMENDATION_REQUEST)) {
                res = selected ? recommendationRequestSelectedIconBig : recommendationRequestIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.LOCAL_POLITICS)) {
                res = selected ? localPoliticsSelectedIconBig : localPoliticsIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.DRUG_OFFENSE)) {
                res = selected ? drugOffenseSelectedIconBig : drugOffenseIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.DRUNKENESS)) {
                res = selected ? drunkenessSelectedIconBig : drunkenessIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.FAMILY_OFFENSE)) {
                res = selected ? familyOffenseSelectedIconBig : familyOffenseIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.HOMICIDE)) {
                res = selected ? homicideSelectedIconBig : homicideIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.HUMAN_TRAFFICKING)) {
                res = selected ? humanTraffickingSelectedIconBig : humanTraffickingIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.INTOXICATED_DRIVING)) {
                res = selected ? intoxicatedDrivingSelectedIconBig : intoxicatedDrivingIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.KIDNAPPING)) {
                res = selected ? kidnappingSelectedIconBig : kidnappingIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.PROSTITUTION)) {
                res = selected ? prostitutionSelectedIconBig : prostitutionIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.SEX_OFFENSE)) {
                res = selected ? sexOffenseSelectedIconBig : sexOffenseIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.VEHICLE_THEFT)) {
                res = selected ? vehicleTheftSelectedIconBig : vehicleTheftIconBig;
            } else if (type.equalsIgnoreCase(EventTypes.WEAPONS_VIOLATION)) {
                // Weapons violation is the last large branch. A type that falls past it keeps the
                // large "other" descriptor chosen at the top of the method.
                res = selected ? weaponsViolationSelectedIconBig : weaponsViolationIconBig;
            }

        } else {

            // Small chain. It mirrors the large chain branch for branch but returns the 108 by 192
            // descriptors. An unmatched type keeps the small "other" marker, selected or not, set
            // as the default.
            if (type.equalsIgnoreCase(EventTypes.ARREST)) {
                res = selected ? arrestSelectedIcon : arrestIcon;
            } else if (type.equalsIgnoreCase(EventTypes.ARSON)) {
                res = selected ? arsonSelectedIcon : arsonIcon;
            } else if (type.equalsIgnoreCase(EventTypes.ASSAULT)) {
                res = selected ? assaultSelectedIcon : assaultIcon;
            } else if (type.equalsIgnoreCase(EventTypes.BURGLARY)) {
                res = selected ? burglarySelectedIcon : burglaryIcon;
            } else if (type.equalsIgnoreCase(EventTypes.ROBBERY)) {
                res = selected ? robberySelectedIcon : robberyIcon;
            } else if (type.equalsIgnoreCase(EventTypes.SHOOTING)) {
                res = selected ? shootingSelectedIcon : shootingIcon;
            } else if (type.equalsIgnoreCase(EventTypes.THEFT)) {
                res = selected ? theftSelectedIcon : theftIcon;
            } else if (type.equalsIgnoreCase(EventTypes.VANDALISM)) {
                res = selected ? vandalismSelectedIcon : vandalismIcon;
            } else if (type.equalsIgnoreCase(EventTypes.LOST_ITEM)) {
                res = selected ? lostItemSelectedIcon : lostItemIcon;
            } else if (type.equalsIgnoreCase(EventTypes.PUBLIC_GATHERING)) {
                res = selected ? publicGatheringSelectedIcon : publicGatheringIcon;
            } else if (type.equalsIgnoreCase(EventTypes.SUSPICIOUS_ACTIVITY)) {
                res = selected ? suspiciousActivitySelectedIcon : suspiciousActivityIcon;
            } else if (type.equalsIgnoreCase(EventTypes.ANNOUNCEMENT)) {
                res = selected ? announcementSelectedIcon : announcementIcon;
            } else if (type.equalsIgnoreCase(EventTypes.RECOMMENDATION_REQUEST)) {
                res = selected ? recommendationRequestSelectedIcon : recommendationRequestIcon;
            } else if (type.equalsIgnoreCase(EventTypes.LOCAL_POLITICS)) {
                res = selected ? localPoliticsSelectedIcon : localPoliticsIcon;
            } else if (type.equalsIgnoreCase(EventTypes.DRUG_OFFENSE)) {
                res = selected ? drugOffenseSelectedIcon : drugOffenseIcon;
            } else if (type.equalsIgnoreCase(EventTypes.DRUNKENESS)) {
                res = selected ? drunkenessSelectedIcon : drunkenessIcon;
            } else if (type.equalsIgnoreCase(EventTypes.FAMILY_OFFENSE)) {
                res = selected ? familyOffenseSelectedIcon : familyOffenseIcon;
            } else if (type.equalsIgnoreCase(EventTypes.HOMICIDE)) {
                res = selected ? homicideSelectedIcon : homicideIcon;
            } else if (type.equalsIgnoreCase(EventTypes.HUMAN_TRAFFICKING)) {
                res = selected ? humanTraffickingSelectedIcon : humanTraffickingIcon;
            } else if (type.equalsIgnoreCase(EventTypes.INTOXICATED_DRIVING)) {
                res = selected ? intoxicatedDrivingSelectedIcon : intoxicatedDrivingIcon;
            } else if (type.equalsIgnoreCase(EventTypes.KIDNAPPING)) {
                res = selected ? kidnappingSelectedIcon : kidnappingIcon;
            } else if (type.equalsIgnoreCase(EventTypes.PROSTITUTION)) {
                res = selected ? prostitutionSelectedIcon : prostitutionIcon;
            } else if (type.equalsIgnoreCase(EventTypes.SEX_OFFENSE)) {
                res = selected ? sexOffenseSelectedIcon : sexOffenseIcon;
            } else if (type.equalsIgnoreCase(EventTypes.VEHICLE_THEFT)) {
                res = selected ? vehicleTheftSelectedIcon : vehicleTheftIcon;
            } else if (type.equalsIgnoreCase(EventTypes.WEAPONS_VIOLATION)) {
                // Last small branch. Past this point, res still holds the small "other" descriptor
                // set before decoding.
                res = selected ? weaponsViolationSelectedIcon : weaponsViolationIcon;
            }
        }
        // res always holds one of the shared static descriptors: either the "other" default or the
        // field assigned by the first matching branch. Callers get the same object on repeated
        // calls with the same arguments.
        return res;
    }
}
