package com.eldatia.caogen.smartlock;

import android.app.Activity;
import android.app.Application;

import com.eldatia.caogen.smartlock.db.DaoMaster;
import com.eldatia.caogen.smartlock.db.DaoSession;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: keeps itself for getInstance() and the screens that register with
 * addActivity(), and opens the greenDAO database (the cached open-lock records) on first use.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private final List<Activity> activities = new LinkedList<>();

    private DaoSession daoSession;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "smartlock-db").getWritableDb()).newSession();
        }
        return daoSession;
    }
}
