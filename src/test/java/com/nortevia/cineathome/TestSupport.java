/*
 * Tests use cleanState before they start. idle and idleUntil move Robolectric's main looper
 * forward. texts, dialog and shows read a view tree. texts joins, with newlines, the text of each
 * visible TextView depth first, so a test can assert on a title line followed by its summary.
 */
package com.nortevia.cineathome;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.nortevia.cineathome.utils.TinyDB;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Shared by the tests: clean state, running the main looper, reading what a screen or dialog shows. */
final class TestSupport {

    private TestSupport() {
    }

    /** Empties the user database (one tree per process) and returns the app's settings store. */
    static TinyDB cleanState() {
        // A reference to the empty path is the root, so the whole tree is removed.
        FirebaseDatabase.getInstance().getReference("").removeValue();
        return new TinyDB(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper for the given time, as the clock of a phone would pass. */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until work on other threads (cloud stand-in, HTTP) has come back, at most the given time. */
    static void idleUntil(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time because the awaited work runs on other threads, not on
        // the looper's clock.
        long end = System.currentTimeMillis() + millis;
        // When time runs out, this returns without failing, so callers must check the result with
        // their own assert.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Each round gives 50 ms of looper time, then 20 ms of real time to background threads
            // so their results can be posted.
            Thread.sleep(20);
        }
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, which returns null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every visible text under the view (dialog titles, messages, buttons, rows, bars). */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** True when a view showing the text is on the activity's screen (a Flashbar is one). */
    static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so "Actual" would also match
        // "Actualizar".
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
