/*
 * Serves the admin screens: it lists reported messages, reported events and records waiting for a
 * manual refund, one page at a time from an offset, and bans, unbans or refunds by id. Each method
 * gets the user API from the base class on every call. It returns that call's Observable without
 * setting any scheduler, so the caller chooses the threads. The moderation calls also pass the
 * stored user id and security key, read from LocalData at the moment of the call.
 */
package com.evriria.app.admin;

import android.app.Application;

import com.evriria.app.admin.data.ReportedEvent;
import com.evriria.shared.data.LocalData;
import com.evriria.shared.network.ApiService;
import com.evriria.shared.network.BaseRepository;

import java.util.List;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

public class AdminRepo extends BaseRepository {

    private Application context;

    public AdminRepo(Application context) {
        this.context = context;
    }

    /**
     * Fetched again on each call and never stored, so every request uses whatever
     * getUserApiInterface gives for the held Application at that moment.
     */
    private ApiService api() {
        return getUserApiInterface(context);
    }

    public Observable<List<ReportedMessage>> getReportedMessages(int offset) {
        return api().getReportedMessages(offset);
    }

    public Observable<List<ReportedEvent>> getReportedEvents(int offset) {
        return api().getReportedEvents(offset);
    }

    public Observable<List<ReportedEvent>> getAllRecordsForManualRefund(int offset) {
        return api().getAllRecordsForManualRefund(offset);
    }

    /** The calls below go out with HIDE_PARAM set, so they pass the admin's id and key themselves. */
    public Observable<ResponseBody> banUser(String userId, int days, boolean isBanned) {
        // days and isBanned go through unchanged. The credentials are read per call, so a change
        // of the logged-in user affects the next request without rebuilding the repo.
        return api().banUser(userId, days, isBanned, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> removeBanFromUser(String userId) {
        return api().removeBanFromUser(userId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> banEvent(String eventId) {
        return api().banEvent(eventId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> removeBanFromEvent(String eventId) {
        return api().removeBanFromEvent(eventId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> banMessage(String messageId) {
        return api().banMessage(messageId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> removeBanFromMessage(String messageId) {
        return api().removeBanFromMessage(messageId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }

    public Observable<ResponseBody> refundManually(String eventId) {
        return api().refundManually(eventId, LocalData.User.getUserId(), LocalData.User.getUserSecKey());
    }
}
