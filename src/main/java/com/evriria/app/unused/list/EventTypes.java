/*
 * Names of event categories as readable display strings, each held in its own public static field.
 * The fields are not final, so any code can reassign them at runtime, and there is no list of all
 * of them, so a caller must name each constant it needs.
 */
package com.evriria.app.unused.list;

public final class EventTypes {

    public static String BURGLARY = "Burglary";
    public static String THEFT = "Theft";


    public static String VEHICLE_THEFT = "Vehicle Theft";
    public static String ROBBERY = "Robbery";
    public static String SHOOTING = "Shooting";
    public static String ASSAULT = "Assault";
    public static String VANDALISM = "Vandalism";
    public static String ARSON = "Arson";
    public static String WEAPONS_VIOLATION = "Weapons Violation";
    public static String HUMAN_TRAFFICKING = "Human Trafficking";
    public static String SEX_OFFENSE = "Sex Offense";
    public static String DRUG_OFFENSE = "Drug Offense";
    public static String DRUNKENESS = "Drunkeness";
    public static String FAMILY_OFFENSE = "Family Offense";
    public static String KIDNAPPING = "Kidnapping";
    public static String LOST_ITEM = "Lost Item";
    public static String RECOMMENDATION_REQUEST = "Recommendation Request";
    public static String PROSTITUTION = "Prostitution";
    /**
     * The two literals are joined at compile time into the single string "Intoxicated Driving".
     */
    public static String INTOXICATED_DRIVING = "Intoxicated " +
            "Driving";
    public static String HOMICIDE = "Homicide";
    public static String PUBLIC_GATHERING = "Public Gathering";
    public static String ANNOUNCEMENT = "Announcement";
    public static String LOCAL_POLITICS = "Local Politics";
    public static String SUSPICIOUS_ACTIVITY = "Suspicious Activity";
    public static String ARREST = "Arrest";
}
