/*
 * Helpers the screen tests use to act like a person: let AsyncTasks finish, open and tap options
 * menu items, and read or press the newest alert dialog. Each action that can start background
 * work ends by calling settle, so an assertion made right after it sees the results that work
 * posted to the UI thread.
 */
package com.obtavo.redditpics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on a screen, for the screen tests. */
public final class Ui {
    private Ui() {
    }

    /** Lets every queued AsyncTask finish and the UI thread handle what they posted. */
    public static void settle() {
        // Four rounds, because an onPostExecute handled in one round can queue another task, and
        // the next round lets that one finish too.
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in the order given, so this marker runs
            // only after every task queued before it has run.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The finished tasks post their results to the main looper, so it is drained again
            // here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The options menu as the action bar builds it now. */
    public static Menu optionsMenu(Activity activity) throws Exception {
        // MenuBuilder is built by reflection with the activity as its context, standing in for the
        // menu the action bar would make.
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Preparing as well as creating makes the items show their current visibility and titles,
        // not only their first ones.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Returns the first item whose title starts with the prefix, or null when none does; a null
     * title is compared as the text "null".
     */
    public static MenuItem menuItem(Activity activity, String title) throws Exception {
        Menu menu = optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            if (String.valueOf(menu.getItem(i).getTitle()).startsWith(title)) return menu.getItem(i);
        }
        return null;
    }

    /** Taps a menu item as the action bar does: its click listener, else the activity. */
    public static void clickMenu(Activity activity, String title) throws Exception {
        MenuItem item = menuItem(activity, title);
        if (item == null) throw new AssertionError("no menu item " + title);
        // The item's own invoke method runs its click listener; only when that reports false does
        // the activity's menu handler get the item.
        boolean handled = (Boolean) item.getClass().getMethod("invoke").invoke(item);
        if (!handled) activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        settle();
    }

    public static AlertDialog alert() {
        // Only the newest dialog counts, and only while it is an AlertDialog that is still
        // showing; anything else gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String alertTitle() {
        AlertDialog alert = alert();
        // Null when no alert is showing, otherwise the title as text.
        return alert == null ? null : String.valueOf(shadowOf(alert).getTitle());
    }

    public static String alertMessage() {
        AlertDialog alert = alert();
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /**
     * The button is one of the AlertDialog button constants, and an alert must be showing, since
     * alert() returns null otherwise.
     */
    public static void press(int button) {
        alert().getButton(button).performClick();
        settle();
    }
}
