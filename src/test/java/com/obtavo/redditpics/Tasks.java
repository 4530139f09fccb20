package com.obtavo.redditpics;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

/** Runs an AsyncTask as the screens do and lets its onPostExecute run. */
public final class Tasks {
    private Tasks() {
    }

    public static <R> R run(AsyncTask<Void, ?, R> task) throws Exception {
        task.execute();
        // get() blocks until the background work ends; idling the main looper then runs
        // onPostExecute, as it would on a device.
        R result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }
}
