package com.nortevia.cineathome;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher Intro, its terms dialog, the timed steps and the way to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /** First start of a non-premium user: terms, Acepto, ads that fail, checkversion, MainActivity, then Login. */
    @Test
    public void acceptTermsLeadsToMainActivityAndLogin() {
        TinyDB db = TestSupport.cleanState();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        TestSupport.idle(1000);
        Dialog dialog = TestSupport.dialog();
        assertTrue(TestSupport.texts(dialog).startsWith("Términos y condiciones"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertTrue(db.getBoolean("Terms", false));
        assertTrue(db.getBoolean("googleplay", false));
        assertTrue(db.getBoolean(intro.getString(R.string.fix), false));

        TestSupport.idle(3000); // 200 ms to the step, then checkversion; MainActivity waits 3000 ms
        assertNull(shadowOf(intro).getNextStartedActivity());
        TestSupport.idle(300);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(((App) intro.getApplication()).isGoupdate()); // hidden address: no Update
        assertTrue(intro.isFinishing());

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineTermsCloses() {
        TinyDB db = TestSupport.cleanState();
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        TestSupport.idle(1000);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(0);
        assertTrue(intro.isFinishing());
        assertFalse(db.getBoolean("Terms", true));
        TestSupport.idle(5000);
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    /** Paused in the wait after checkversion: nothing opens then; back in front, MainActivity opens once. */
    @Test
    public void pauseDuringWaitOpensMainActivityOnceOnResume() {
        TestSupport.cleanState().putBoolean("Terms", true);
        ActivityController<Intro> intro = Robolectric.buildActivity(Intro.class).setup();
        TestSupport.idle(1500);
        intro.pause();
        TestSupport.idle(3000);
        assertNull(shadowOf(intro.get()).getNextStartedActivity());
        intro.resume();
        TestSupport.idle(4100);
        assertEquals(MainActivity.class.getName(), shadowOf(intro.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(intro.get()).getNextStartedActivity());
    }

    /** Only a premium user with a cloud session skips the timed steps; a non-premium one waits. */
    @Test
    public void loggedInPremiumSkipsTimedSteps() {
        TinyDB db = TestSupport.cleanState();
        db.putBoolean("Terms", true);
        App app = (App) RuntimeEnvironment.getApplication();
        app.getMegaApi().fastLogin(app.getLast(), null);
        TestSupport.idle(100);
        assertEquals(1, app.getMegaApi().isLoggedIn());

        Intro free = Robolectric.buildActivity(Intro.class).setup().get();
        assertNull(shadowOf(free).getNextStartedActivity());
        TestSupport.idle(3500);
        assertNull(shadowOf(free).getNextStartedActivity());
        TestSupport.idle(600);
        assertEquals(MainActivity.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());

        db.putString("premium", "codigo-de-prueba");
        Intro premium = Robolectric.buildActivity(Intro.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
        assertTrue(premium.isFinishing());
    }
}
