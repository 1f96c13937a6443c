package com.evriria.app.admin;

import android.app.Application;

import com.evriria.shared.network.BaseRepository;

public class AdminRepo extends BaseRepository {

    private Application context;

    public AdminRepo(Application context) {
        this.context = context;
    }
}
