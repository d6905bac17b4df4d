/*
 * Keeps one shared map from names to activities. The instance is created on the first getInstance
 * call, and registering under a name already present replaces the earlier activity.
 */
package net.calrorex.fileexplorer;

import android.app.Activity;

import java.util.HashMap;

/**
 * Singleton that keeps registered activities by name.
 */
public class ActivitiesManager {
    private HashMap<String, Activity> activities;
    private static ActivitiesManager instance;

    private ActivitiesManager() {
        activities = new HashMap<String, Activity>();
    }

    public void registerActivity(String name, Activity activity) {
        activities.put(name, activity);
    }

    public static ActivitiesManager getInstance() {
        if (instance == null) {
            instance = new ActivitiesManager();
        }
        return instance;
    }
}
