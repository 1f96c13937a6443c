/*
 * Typed access to the Prefs singleton, grouped into message votes, alert toggles, wallet values
 * and the signed-in user. Setters go through Prefs.put, which commits each key at once unless a
 * Prefs.edit()/commit() batch is open. Getters read back with a fixed default such as false, "na",
 * SyncState.INIT, 0.0 or null. Nothing is cached here, so every call reads or writes
 * SharedPreferences.
 */
package com.evriria.shared.data;

import com.evriria.app.profile.data.ProfileModel;
import com.evriria.app.wallet.SyncState;

public class LocalData {


    /**
     * Vote flags are stored per item under the key prefix, an underscore and the id; for example,
     * item "42" uses UP_VOTE_42 and DOWN_VOTE_42.
     */
    public static class Message {
        /**
         * Sets the up flag and clears the down flag as two separate commits, so through these
         * methods at most one flag stays true. An item that was never voted on reads false for
         * both.
         */
        public static void upVote(String itemId) {
            Prefs.getInstance().put(Prefs.Key.Message.UP_VOTE + "_" + itemId, true);
            Prefs.getInstance().put(Prefs.Key.Message.DOWN_VOTE + "_" + itemId, false);
        }

        public static Boolean isUpVoted(String itemId) {
            return Prefs.getInstance().getBoolean(Prefs.Key.Message.UP_VOTE + "_" + itemId, false);
        }

        public static void downVote(String itemId) {
            Prefs.getInstance().put(Prefs.Key.Message.DOWN_VOTE + "_" + itemId, true);
            Prefs.getInstance().put(Prefs.Key.Message.UP_VOTE + "_" + itemId, false);
        }

        public static Boolean isDownVoted(String itemId) {
            return Prefs.getInstance().getBoolean(Prefs.Key.Message.DOWN_VOTE + "_" + itemId, false);
        }
    }

    /**
     * Every alert flag reads false until it is first set, so all alerts start disabled.
     */
    public static class Alerts {
        public static void setEnabled(boolean isEnabled) {
            Prefs.getInstance().put(Prefs.Key.Alerts.ENABLED, isEnabled);
        }

        public static Boolean isEnabled() {
            return Prefs.getInstance().getBoolean(Prefs.Key.Alerts.ENABLED, false);
        }

        public static void toggleEventAlerts(boolean isEnabled) {
            Prefs.getInstance().put(Prefs.Key.Alerts.EVENTS, isEnabled);
        }

        /**
         * Each category toggle is stored apart from the ENABLED flag, and nothing here combines
         * them.
         */
        public static Boolean isEventEnabled() {
            return Prefs.getInstance().getBoolean(Prefs.Key.Alerts.EVENTS, false);
        }

        public static void toggleChatAlerts(boolean isEnabled) {
            Prefs.getInstance().put(Prefs.Key.Alerts.CHAT, isEnabled);
        }

        public static Boolean isChatEnabled() {
            return Prefs.getInstance().getBoolean(Prefs.Key.Alerts.CHAT, false);
        }

        public static void toggleDiscussionAlerts(boolean isEnabled) {
            Prefs.getInstance().put(Prefs.Key.Alerts.DISCUSSION, isEnabled);
        }

        public static Boolean isDiscussionEnabled() {
            return Prefs.getInstance().getBoolean(Prefs.Key.Alerts.DISCUSSION, false);
        }

        public static void toggleKudoAlerts(boolean isEnabled) {
            Prefs.getInstance().put(Prefs.Key.Alerts.KUDO, isEnabled);
        }

        public static Boolean isKudoEnabled() {
            return Prefs.getInstance().getBoolean(Prefs.Key.Alerts.KUDO, false);
        }


    }

    /**
     * Wallet values are stored as plain strings and ints under the Prefs.Key.Wallet keys. String
     * getters without a default return null when nothing was saved.
     */
    public static class Wallet {
        public static void setWalletType(String type) {
            Prefs.getInstance().put(Prefs.Key.Wallet.WALLET_TYPE, type);
        }

        public static void savePrivateKey(String key) {
            Prefs.getInstance().put(Prefs.Key.Wallet.KEY_VALUE, key);
        }

        public static void saveSeed(String seed) {
            Prefs.getInstance().put(Prefs.Key.Wallet.SEED_VALUE, seed);
        }

        /**
         * Returns "na" when no type was saved.
         */
        public static String getWalletType() {
            return Prefs.getInstance().getString(Prefs.Key.Wallet.WALLET_TYPE, "na");
        }


        public static String getSeedValue() {
            return Prefs.getInstance().getString(Prefs.Key.Wallet.SEED_VALUE);
        }

        public static String getKeyValue() {
            return Prefs.getInstance().getString(Prefs.Key.Wallet.KEY_VALUE);
        }
        public static void saveState (int state){
            Prefs.getInstance().put(Prefs.Key.Wallet.WALLET_SYNC_STATE, state);
        }
        /**
         * Both sync states are ints that read back as SyncState.INIT when unset. The two states
         * use separate keys and default independently.
         */
        public static int getSyncState (){
            return Prefs.getInstance().getInt(Prefs.Key.Wallet.WALLET_SYNC_STATE, SyncState.INIT);
        }
        public static void saveLocalState (int state){
            Prefs.getInstance().put(Prefs.Key.Wallet.WALLET_LOCAL_SYNC_STATE, state);
        }
        public static int getLocalSyncState (){
            return Prefs.getInstance().getInt(Prefs.Key.Wallet.WALLET_LOCAL_SYNC_STATE, SyncState.INIT);
        }

        public static void savePublicKey(String publicKey) {
            Prefs.getInstance().put(Prefs.Key.Wallet.PUBLIC_KEY_VALUE, publicKey);
        }

        public static String getPublicKey() {
            return Prefs.getInstance().getString(Prefs.Key.Wallet.PUBLIC_KEY_VALUE);
        }
        /**
         * The balance is stored as text, not as a number.
         */
        public static void saveBalance(String balance) {
            Prefs.getInstance().put(Prefs.Key.Wallet.BALANCE, balance);
        }

        public static String getBalance() {
            return Prefs.getInstance().getString(Prefs.Key.Wallet.BALANCE);
        }
    }

    public static class User {
        /**
         * Writes the id, security key, type and avatar as individual keys, then the whole model as
         * JSON under USER. That makes five commits unless a Prefs batch is open. The user must be
         * non-null.
         */
        public static void saveUser(ProfileModel user) {
            Prefs.getInstance().put(Prefs.Key.User.USER_ID, user.getUserId());
            Prefs.getInstance().put(Prefs.Key.User.SECURITY_KEY, user.getSecurityKey());
            Prefs.getInstance().put(Prefs.Key.User.USER_TYPE, user.getUserType());
            Prefs.getInstance().put(Prefs.Key.User.USER_AVATAR, user.getImageUrl());
            Prefs.getInstance().putObject(Prefs.Key.User.USER, user);
        }
        /**
         * Deserializes the JSON copy and returns null if saveUser never ran. The single-key
         * setters below do not touch this copy, so after setUserId it can disagree with getUserId.
         */
        public static ProfileModel getUser() {
            return Prefs.getInstance().getObject(Prefs.Key.User.USER, ProfileModel.class);
        }

        public static String getUserId() {
            return Prefs.getInstance().getString(Prefs.Key.User.USER_ID);
        }

        public static String getUserSecKey() {
            return Prefs.getInstance().getString(Prefs.Key.User.SECURITY_KEY);
        }

        public static String getUserType() {
            return Prefs.getInstance().getString(Prefs.Key.User.USER_TYPE);
        }

        public static String getAdminId() {
            return Prefs.getInstance().getString(Prefs.Key.User.ADMIN_ID);
        }

        public static String getUserAvatar() {
            return Prefs.getInstance().getString(Prefs.Key.User.USER_AVATAR);
        }

        /**
         * Coordinates are stored as strings by Prefs.put(double) and parsed back; a value that was
         * never saved or cannot be parsed reads as 0.0.
         */
        public static Double getSavedLat() {
            return Prefs.getInstance().getDouble(Prefs.Key.User.LAST_LAT);
        }

        public static Double getSavedLng() {
            return Prefs.getInstance().getDouble(Prefs.Key.User.LAST_LNG);
        }

        public static void setSavedLat(double value) {
            Prefs.getInstance().put(Prefs.Key.User.LAST_LAT, value);
        }

        public static void setSavedLng(double value) {
            Prefs.getInstance().put(Prefs.Key.User.LAST_LNG, value);
        }

        /**
         * The admin id is written only here; saveUser does not set it.
         */
        public static void setAdminId(String adminId) {
            Prefs.getInstance().put(Prefs.Key.User.ADMIN_ID, adminId);
        }

        public static void setUserId(String id) {
            Prefs.getInstance().put(Prefs.Key.User.USER_ID, id);
        }

        public static void setUserType(String type) {
            Prefs.getInstance().put(Prefs.Key.User.USER_TYPE, type);
        }

        public static void setUserSecKey(String secKey) {
            Prefs.getInstance().put(Prefs.Key.User.SECURITY_KEY, secKey);
        }
        public static void setUserAvatar(String avatar) {
            Prefs.getInstance().put(Prefs.Key.User.USER_AVATAR, avatar);
        }
    }

}
