/*
 * Holds the API path segments and content-type header lines that the network layer uses, grouped
 * into nested objects by feature area. Every value is a const val, so it is a compile-time
 * constant and can appear in annotation arguments such as Retrofit method annotations. None of the
 * paths starts with a slash, so Retrofit resolves each one relative to the base URL, which ends in
 * a slash. A leading slash would instead replace the base URL's path.
 */
package com.evriria.shared.network

/**
 * EndPoints
 *
 * Object for storing and accessing the api endpoints
 *
 * @property AuthType Refers to the Content-Type for endpoint calls
 * @property User
 * @property Event
 * @property Notification
 * @property Reward
 * @property Discuss
 * @property Messages
 * @property Admin
 */
object EndPoints {
    /**
     * Each value is a whole header line, with the name and value joined by a colon, not a bare
     * media type. JSON fits bodies sent as JSON, and FORM fits url-encoded form fields.
     */
    object AuthType{
        const val JSON = "Content-Type: application/json"
        const val FORM = "Content-Type: application/x-www-form-urlencoded"
    }
    object User{
        // -------------------------------- User --------------------------------------------------
        const val CREATE = "newuser"
        const val CREATE_REGISTERED = "newuserRegistered"
        const val AUTHENTICATE = "authenticate"
        const val PROFILE = "userProfle"
        const val PROFILE_UPDATE = "updateRegisteredUserInfo"
        const val PROXIMITY = "provideUserProximityUpdated"
        const val LOCATION = "provideUserProximity"
        const val GET_ME_ITEM = "getMeData"
        /**
         * Unlike the other User paths, this one ends in a slash, so the request URL keeps that
         * trailing slash. Removing it changes the path the server receives.
         */
        const val FEEDBACK = "insertFeedback/"
    }

    object Event{
        // ------------------------------- Event --------------------------------------------------
        const val CREATE = "newEvent"
        const val EVENTS_FOR_MAP = "getEventsForMap"
        const val EVENTS_FOR_LIST = "getEvents"
        const val FETCH = "checkUserCreatedFreeEvent"
        const val UNEXPIRED = "getUnexpiredEvents"
        const val ADD_FAVOURITE = "addEventAsFavorite"
        const val REMOVE_FAVOURITE = "removeEventAsFavorite"
        const val DETAILS = "getEventById"
        const val REPORT = "reportEvent"
        const val TRENDING_NEARBY = "getNearbyEvents"
        const val TRENDING_LATEST = "getLatestEvents"
        const val TRENDING_POPULAR = "getPopularEvents"
    }

    object Notification{
        // ------------------------------- Notification -------------------------------------------
        const val TOGGLE_PUSH = "toggleUserNotifications"
        const val TOGGLE_GRANULAR_PUSH = "toggleGranularNotifications"
    }

    object Reward{
        // -------------------------------- Reward ------------------------------------------------
        const val COLLECT = "collectReward"
        const val RELEASE = "releaseReward"
    }

    object Discuss{
        // ------------------------------ Discuss -------------------------------------------------
        const val FETCH_PUBLIC_MESSAGES = "getDiscussionsForEvents"
        const val FETCH = "getDiscussionMessagesAfterTimestamp"
        const val SEND = "insertDiscussionMessage"
        const val CHECK = "newDiscussionMessageForId/{event_id}/"
        const val REPORT = "reportMessage"
        const val UP_VOTE = "insertVote"
    }

    object Messages{
        // ----------------------------- Messages -------------------------------------------------
        const val FETCH = "getPrivateMessagesForEventsAfterTimestamp"
        const val SEND_PRIVATE = "insertPrivateMessageUpdated"
        const val GET_PRIVATE_THREADS = "getPrivateMessageThreadsListingForUser"
        const val RESPOND = "requestActionForPrivateMessages"
        const val REQUEST_FOR_CHAT = "requestForPrivateMessages"
        const val GET_PRIVATE_CHAT_FOR_A_THREAD = "getPrivateMessagesThreadForUser"
        const val DELETE_CHAT = "deletePrivateMessagesThreadForUser"

        const val GET_ALL_PRIVATE_MESSAGES_FOR_USER = "getPrivateMessagesForUser"
    }

    /**
     * Most moderation paths come in pairs, one that applies a ban and one that removes it, for
     * messages, events and users. The last two concern manual refunds.
     */
    object Admin{
        //-------------------------------- Admin -----------------------------------
        const val REPORTED_MESSAGES = "getReportedMessages"
        const val REPORTED_EVENTS = "getReportedEvents"
        const val BAN_MESSAGE = "banMessage"
        const val REMOVE_MESSAGE_BAN = "removeBanFromMessage"
        const val BAN_EVENT = "banEvent"
        const val REMOVE_EVENT_BAN = "removeBanFromEvent"
        const val BAN_USER = "banUser"
        const val REMOVE_USER_BAN = "removeBanFromuser"
        const val MANUAL_REFUND = "getAllRecordsForManualRefund"
        const val REFUND_MANUALLY = "successfulManualRefundForEvent"
    }
}
