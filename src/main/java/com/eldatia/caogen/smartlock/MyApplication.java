package com.eldatia.caogen.smartlock;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: keeps itself for getInstance() and the screens that register with
 * addActivity().
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private final List<Activity> activities = new LinkedList<>();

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
}
