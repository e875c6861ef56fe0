/*
 * Stand-in for the crash reporting kit, which no registry serves: only the members the app calls.
 * Reported exceptions go to the device log instead of a crash reporting server.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static Crashlytics sInstance;

    public final Core core = new Core();

    public Crashlytics() {
        sInstance = this;
    }

    public static Crashlytics getInstance() {
        return sInstance != null ? sInstance : new Crashlytics();
    }

    public static class Core {
        public void logException(Throwable throwable) {
            Log.e("Crashlytics", "Non-fatal exception", throwable);
        }
    }
}
