/*
 * Lazily created singleton around the app's "<package>_preferences" SharedPreferences, serving as
 * the store behind LocalData. Each put gets an editor from doEdit, writes one value and finishes
 * with doCommit, so single writes are synchronous and separate. edit() switches to bulk mode,
 * where doEdit keeps one editor and doCommit/doApply do nothing until commit() saves everything at
 * once. Objects are stored as JSON through a shared Gson, and doubles are stored as strings.
 */
package com.evriria.shared.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.evriria.app.BountyApp;
import com.google.gson.Gson;

public class Prefs {

    /**
     * Created on the first getInstance call from BountyApp's application context, then reused.
     */
    private static Prefs instance;
    private static Gson GSON = new Gson();

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    /**
     * While true, writes pile up in the editor opened by edit(), and only commit() saves them.
     */
    private boolean isBulkUpdate = false;

    private Prefs(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static Prefs getInstance() {
        if (instance == null)
            instance = new Prefs(BountyApp.getContext().getApplicationContext());
        return instance;
    }

    /**
     * With apply=true the write is saved asynchronously by apply instead of commit. In bulk mode
     * the flag has no effect, because doApply and doCommit both return early.
     */
    public void put(String key, String value, boolean apply) {
        doEdit();
        sharedPreferencesEditor.putString(key, value);
        if (apply)
            doApply();
        else
            doCommit();
    }

    public void put(String key, String value) {
        doEdit();
        sharedPreferencesEditor.putString(key, value);
        doCommit();
    }

    public void put(String key, int value) {
        doEdit();
        sharedPreferencesEditor.putInt(key, value);
        doCommit();
    }

    public void put(String key, boolean value) {
        doEdit();
        sharedPreferencesEditor.putBoolean(key, value);
        doCommit();
    }

    public void put(String key, float value) {
        doEdit();
        sharedPreferencesEditor.putFloat(key, value);
        doCommit();
    }

    /**
     * SharedPreferences has no double type, so the value is saved as its decimal string; for
     * example, 12.5 becomes "12.5". Read it back only with getDouble.
     */
    public void put(String key, double value) {
        doEdit();
        sharedPreferencesEditor.putString(key, String.valueOf(value));
        doCommit();
    }

    public void put(String key, long value) {
        doEdit();
        sharedPreferencesEditor.putLong(key, value);
        doCommit();
    }

    /**
     * Rejects null before opening an editor, so a failed call leaves no editor pending. It returns
     * true whenever it gets past that check.
     */
    public boolean putObject(String key, Object object) {
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        doEdit();
        sharedPreferencesEditor.putString(key, GSON.toJson(object));
        doCommit();
        return true;
    }

    // Get methods
    public <T> T getObject(String key, Class<T> type) {
        // A missing key gives null. JSON that Gson cannot map to the type is reported as an
        // IllegalArgumentException instead of the Gson error.
        String json = getString(key, null);
        if (json == null) {
            return null;
        } else {
            try {
                return GSON.fromJson(json, type);
            } catch (Exception e) {
                throw new IllegalArgumentException("Object stored with key " + key + " is instanceOf other class");
            }
        }
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public float getFloat(String key) {
        return sharedPreferences.getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    /**
     * The default is turned into a string and parsed like a stored value, so a missing key returns
     * defaultValue. Text that is not a number, such as a string saved under the same key with
     * put(String, String), also falls back to defaultValue.
     */
    public double getDouble(String key, double defaultValue) {
        try {
            return Double.valueOf(sharedPreferences.getString(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * All keys are removed in one editor with one commit. An empty argument list still opens and
     * commits an empty edit.
     */
    public void remove(String... keys) {
        doEdit();
        for (String key :
                keys) {
            sharedPreferencesEditor.remove(key);
        }
        doCommit();
    }

    /**
     * Removes every key in this file, including the user and wallet values.
     */
    public void clear() {
        doEdit();
        sharedPreferencesEditor.clear();
        doCommit();
    }

    /**
     * Starts a batch, which must be paired with commit(); otherwise every later put stays unsaved
     * in the editor.
     */
    public void edit() {
        isBulkUpdate = true;
        sharedPreferencesEditor = sharedPreferences.edit();
    }

    /**
     * Ends the batch with a synchronous commit and drops the editor. It needs a prior edit(),
     * since the editor is null otherwise.
     */
    public void commit() {
        isBulkUpdate = false;
        sharedPreferencesEditor.commit();
        sharedPreferencesEditor = null;
    }

    /**
     * Outside bulk mode, opens a new editor only if none is pending. Inside bulk mode, it leaves
     * the batch editor in place.
     */
    private void doEdit() {
        if (!isBulkUpdate && sharedPreferencesEditor == null) {
            if (sharedPreferences == null)
                sharedPreferences = getInstance().sharedPreferences;
            sharedPreferencesEditor = sharedPreferences.edit();
        }
    }

    /**
     * Clears the editor after committing so the next single put opens a new one.
     */
    private void doCommit() {
        if (!isBulkUpdate && sharedPreferencesEditor != null) {
            sharedPreferencesEditor.commit();
            sharedPreferencesEditor = null;
        }
    }

    private void doApply() {
        if (!isBulkUpdate && sharedPreferencesEditor != null) {
            sharedPreferencesEditor.apply();
            sharedPreferencesEditor = null;
        }
    }


    /**
     * All the groups store their values in the same preferences file, so a plain name such as
     * ENABLED is one key shared by every group that uses it.
     */
    public static class Key {

        // App keys
        public static final String ZOOM_CHANGED = "ZOOM_CHANGED";
        public static final String ZOOM_LEVEL = "ZOOM_LEVEL";
        public static final String RADIUS = "RADIUS";
        public static final String START_TOR = "START_TOR";

        public static final String HIDE_PARAM = "HIDE_PARAM";
        public static final String IS_LOGGED_IN = "IS_LOGGED_IN";
        public static final String UNEXPIRED_COUNT = "UNEXPIRED_COUNT";

        public static final String PIN_ENABLED = "PIN_ENABLED";
        public static final String PIN_VALUE = "PIN_VALUE";


        public static class User {
            public static final String ADMIN_ID = "admin_id";
            public static final String USER_ID = "userId";
            public static final String SECURITY_KEY = "securityKey";
            public static final String USER_TYPE = "userType";
            public static final String ACCESS_TOKEN = "jwt";

            public static final String LAST_LAT = "LAST_LAT";
            public static final String LAST_LNG = "LAST_LNG";
            public static final String USER_AVATAR = "userAvatar";
            public static final String USER = "USER";
        }

        public static class Wallet {
            public static final String TYPE_KEY = "TYPE_KEY";
            public static final String TYPE_SEED = "TYPE_SEED";

            public static final String WALLET_TYPE = "WALLET_TYPE";
            public static final String WALLET_SYNC_STATE = "WALLET_SYNC_STATE";
            public static final String WALLET_LOCAL_SYNC_STATE = "WALLET_LOCAL_SYNC_STATE";
            public static final String KEY_VALUE = "KEY_VALUE";
            public static final String SEED_VALUE = "SEED_VALUE";
            public static final String PUBLIC_KEY_VALUE = "PUBLIC_KEY_VALUE";
            public static final String BALANCE = "BALANCE";
        }

        public static class Alerts {
            public static final String ENABLED = "ENABLED";
            public static final String EVENTS = "EVENTS";
            public static final String CHAT = "CHAT";
            public static final String DISCUSSION = "DISCUSSION";
            public static final String KUDO = "KUDO";
        }
        public static class Message {

            public static final String UP_VOTE = "UP_VOTE";
            public static final String DOWN_VOTE = "DOWN_VOTE";
        }


    }
}
