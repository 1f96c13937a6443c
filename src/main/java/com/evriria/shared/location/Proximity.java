package com.evriria.shared.location;

/** How near the user was to one event at one moment: HIGH, MEDIUM or LOW relevance. */
public class Proximity {

    private String eventRelevance;
    private long eventId;
    private long locationTimestamp;

    public Proximity(String eventRelevance, long eventId, long locationTimestamp) {
        this.eventRelevance = eventRelevance;
        this.eventId = eventId;
        this.locationTimestamp = locationTimestamp;
    }

    public String getEventRelevance() {
        return eventRelevance;
    }

    public long getEventId() {
        return eventId;
    }

    public long getLocationTimestamp() {
        return locationTimestamp;
    }
}
