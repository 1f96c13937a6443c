/*
 * Static in-memory store of events, discussions, me items, private messages and proper names,
 * shared by all code in the process; nothing here fills, clears or persists it.
 */
package com.evriria.shared.data;

import com.evriria.app.discuss.model.DiscussionData;
import com.evriria.app.me.MeData;
import com.evriria.app.unused.EventData;
import com.evriria.app.unused.PrivateMessageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Database {
    public static ConcurrentMap<EventData, ArrayList<DiscussionData>> allMapEventsDict = new ConcurrentHashMap<>();
    public static ConcurrentMap<EventData, ArrayList<DiscussionData>> allListEventsDict = new ConcurrentHashMap<>();
    public static ConcurrentMap<Long, EventData> allTrendingEventsDict = new ConcurrentHashMap<>();
    /**
     * Keeps insertion order; as with any synchronizedMap, code that iterates it must hold the
     * map's own lock.
     */
    public static Map<Long, MeData> allMeItems = Collections.synchronizedMap(new LinkedHashMap<>());
    public static List<MeData> allMeItemsList = new ArrayList<>();
    /**
     * The TreeMap keeps entries sorted by the natural order of the EventData keys.
     */
    public static Map<EventData, ArrayList<PrivateMessageData>> allPrivateMessages = Collections.synchronizedMap(new TreeMap<>());
    public static HashMap<String, String> allProperNames = new HashMap<>();

    public static String profanityRegex = "";
}
