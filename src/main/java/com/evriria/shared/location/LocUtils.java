package com.evriria.shared.location;

/**
 * Whether screens keep the location service bound for ongoing updates; switched on once the user
 * reaches the hub.
 */
public class LocUtils {
    public static Boolean requestLocationUpdates = false;

    public static boolean requestLocationUpdates() {
        return requestLocationUpdates;
    }

    public static void setRequestLocationUpdates(boolean request) {
        requestLocationUpdates = request;
    }
}
