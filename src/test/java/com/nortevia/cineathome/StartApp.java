/*
 * Drives the app from Intro by running the main looper in steps and building whatever activity was
 * started each time, passing its intent on. At the end, dump walks the last screen's view tree for
 * text, along with any dialog still showing. save draws that screen with the dialog centred over
 * it into a bitmap.
 */
package com.nortevia.cineathome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: surefire runs it only when named, see README): Robolectric creates the real App
 * and the launcher activity, the main looper runs as on a phone for the seconds given by -Dstart.seconds,
 * following the activities that get started, and what the screen shows (texts, buttons, list rows) is printed and saved as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Intro.class).setup().get();
        // start.seconds defaults to 2. A value that is not a whole number throws
        // NumberFormatException before any looping.
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "2"));
        // Each pass runs 100 ms of looper time, so seconds * 10 passes cover the requested time.
        // With the default of 2 that is 20 passes.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A started intent is built into the activity its component names, with the intent
            // itself, so its extras arrive. Later passes watch that new activity.
            if (next != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        StringBuilder out = new StringBuilder("=== " + activity.getClass().getSimpleName() + "\n");
        dump(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing is dumped and
        // drawn.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            out.append("=== dialog\n");
            dump(dialogView, out);
        }
        System.out.println(out);
        save(activity.getWindow().getDecorView(), dialogView, new File("target/screen.png"));
    }

    private static void dump(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so they print as Button lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View screen, View dialog, File file) throws Exception {
        // The bitmap takes the decor view's laid-out size. With the Config qualifiers, 360 by 640
        // dp at xhdpi's factor of 2 gives 720 by 1280 pixels for a full-screen window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            // Moving the canvas by half the size difference centres the dialog. For example, a 600
            // px wide dialog on a 720 px screen starts 60 px from the left.
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + file);
    }
}
