/*
 * Starts the app as a launcher would, inside Robolectric with native graphics, and reports what
 * the first screen shows. start resolves the launcher activity from the manifest and builds it
 * through resume. It passes the window's decor view to print, which writes visible text, and to
 * draw, which saves a PNG. It does the same for a dialog still showing on top.
 */
package com.obtavo.redditpics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRunner;

/**
 * The app's start, with Robolectric as its host: the stand-in server is up (the runner starts
 * it), Robolectric has created the Application, and the launcher activity named by the manifest
 * is started. The screen is drawn into target/screens/ and what it shows is printed.
 * Run: see README.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void start() throws Exception {
        // Limiting the intent to the app's own package keeps resolution to the activity this
        // manifest marks as launcher.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        Ui.settle();

        System.out.println("Started " + activityClass.getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        draw(root, "main");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so it is reported only while still
        // showing; with no dialog ever shown this is null.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            View dialogRoot = dialog.getWindow().getDecorView();
            print(dialogRoot, "  ");
            draw(dialogRoot, "main-dialog");
        }
    }

    /**
     * Stops at any view that is not VISIBLE, INVISIBLE as well as GONE, so nothing inside a hidden
     * group is printed. Non-empty TextView text is printed in tree order, with the same indent at
     * every depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static void draw(View view, String name) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1 × 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Paths are relative to the working directory. mkdirs returns false when the folder
        // already exists, which is ignored.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen drawn into " + file.getPath());
    }
}
