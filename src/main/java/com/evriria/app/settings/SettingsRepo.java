/*
 * Turns switch choices into calls on the user API, mapping booleans to the strings "ON" and "OFF"
 * and delivering results on the main thread. The master call sends one state. The per-type call
 * always sends all four types, taking the changed one from the arguments and the other three from
 * LocalData.
 */
package com.evriria.app.settings;

import android.app.Application;

import com.evriria.shared.data.LocalData;
import com.evriria.shared.network.BaseRepository;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.ResponseBody;

/**
 * Contains the source repository for {@link SettingsActivity}.
 */
public class SettingsRepo extends BaseRepository {

    private Application context;

    public SettingsRepo(Application context) {
        this.context = context;
    }

    /**
     * Source for toggling push notifications on and off.
     */
    public Observable<ResponseBody> togglePush(boolean enablePush) {
        String switchState = enablePush ? "ON" : "OFF";

        return getUserApiInterface(context).toggleUserNotifications(switchState)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Source for toggling specific push notifications types on and off
     */
    public Observable<ResponseBody> toggleGranularPush(boolean state, int tag) {

        // For example, tag CHAT with state false, while events and kudo are stored as on and
        // discussion as off, sends ON, OFF, OFF, ON.
        String eventState = (tag == AlertModule.EVENTS ? state : LocalData.Alerts.isEventEnabled()) ? "ON" : "OFF";
        String chatState = (tag == AlertModule.CHAT ? state : LocalData.Alerts.isChatEnabled()) ? "ON" : "OFF";
        String discussionState = (tag == AlertModule.DISCUSSION ? state : LocalData.Alerts.isDiscussionEnabled()) ? "ON" : "OFF";
        // Negates both values and swaps the two labels, which gives the same mapping as the three
        // lines above.
        String kudoState = (tag == AlertModule.KUDO ? !state : !LocalData.Alerts.isKudoEnabled()) ? "OFF" : "ON";

        return getUserApiInterface(context).toggleGranularNotifications(
                eventState,
                chatState,
                discussionState,
                kudoState
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
