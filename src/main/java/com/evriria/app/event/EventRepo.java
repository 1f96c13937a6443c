package com.evriria.app.event;

import android.app.Application;

import com.evriria.shared.network.BaseRepository;

public class EventRepo extends BaseRepository {

    private Application context;

    public EventRepo(Application context) {
        this.context = context;
    }
}
