package com.evriria.shared.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON body of provideUserProximity: the user's proximities to several events at once, with the
 * user's id and key (the request carries no query parameters) and position.
 */
public class LocationRequestWrapper {

    private List<Proximity> proximities = new ArrayList<>();
    private String userId;
    private String securityKey;
    private double latitude;
    private double longitude;

    public List<Proximity> getProximities() {
        return proximities;
    }

    public void setUser(String userId, String securityKey) {
        this.userId = userId;
        this.securityKey = securityKey;
    }

    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
