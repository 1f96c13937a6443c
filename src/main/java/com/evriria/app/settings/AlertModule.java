package com.evriria.app.settings;

/**
 * Identifiers of the notification types that can be toggled separately.
 */
public class AlertModule {
    /**
     * These values are the tags passed to the granular push toggle, so each must stay distinct.
     */
    public static final int EVENTS = 0;
    public static final int CHAT = 1;
    public static final int DISCUSSION = 2;
    public static final int KUDO = 3;
}
