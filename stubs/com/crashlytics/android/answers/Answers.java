// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers analytics, discontinued and not served by
// any registry): records the custom events in memory and writes each one to the log.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final String TAG = "Answers";
    private static Answers instance;

    private final List<CustomEvent> events = new ArrayList<>();

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        synchronized (events) {
            events.add(event);
        }
        Log.i(TAG, event.toString());
    }
}
