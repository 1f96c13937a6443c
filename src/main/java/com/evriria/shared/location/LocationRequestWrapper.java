package com.evriria.shared.location;

import java.util.ArrayList;
import java.util.List;

/** The JSON body of provideUserProximity: the user's proximities to several events at once. */
public class LocationRequestWrapper {

    private List<Proximity> proximities = new ArrayList<>();

    public List<Proximity> getProximities() {
        return proximities;
    }
}
