/*
 * Drives SettingsActivity under Robolectric and checks, through App's getters and the TinyDB
 * store, that each edit or tap on a preference changes what the app then reads. Each test starts
 * from TestSupport.cleanState. typePort opens the port preference's dialog, types into its
 * EditText and confirms with the positive button.
 */
package com.nortevia.cineathome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen writes the values that App and the screens read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void typePort(SettingsActivity s, String text) {
        AccountTest.tapPreference(s, "puerto");
        ((EditTextPreference) s.findPreference("puerto")).getEditText().setText(text);
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Ten milliseconds of looper time let the confirmed dialog finish its posted work before
        // the test reads the port back from App.
        TestSupport.idle(10);
    }

    @Test
    public void settingsChangeWhatTheAppReads() {
        TinyDB db = TestSupport.cleanState();
        App app = (App) RuntimeEnvironment.getApplication();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The port summary followed by the player list showing "Preguntar" is how a fresh store
        // looks, with no player chosen yet.
        assertTrue(TestSupport.texts(s).contains("Puerto\nPuerto del servidor de streaming local\nReproductor\nPreguntar"));
        assertEquals(4444, app.getPuerto());
        assertFalse(app.VLCon() || app.MXon() || app.Otroon());
        // With nothing stored, the download path sits under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/CineAtHome/", db.getString("rutaD"));

        typePort(s, "5555");
        assertEquals(5555, app.getPuerto());
        // The choice a tap in the player list stores (the framework list dialog does not close here).
        ((ListPreference) s.findPreference("reproductor")).setValue("2");
        // The value "2" selects only MX, so both of the other player flags stay false.
        assertTrue(app.MXon());
        assertFalse(app.VLCon());
        assertFalse(app.fixOn());
        // Each tap flips the preference. fix starts off, so one tap turns it on.
        AccountTest.tapPreference(s, s.getString(R.string.fix));
        assertTrue(app.fixOn());
        AccountTest.tapPreference(s, s.getString(R.string.lista_cap));
        // The default of true makes this fail if the key was never written, so the tap must have
        // stored false.
        assertFalse(db.getBoolean(s.getString(R.string.lista_cap), true));
        AccountTest.tapPreference(s, "vista");
        // vista and titulos start on, so one tap turns each off.
        assertFalse(app.isVista());
        AccountTest.tapPreference(s, "titulos");
        assertFalse(app.isTitle());
    }

    @Test
    public void portThatIsNotANumberFallsBackTo4444() {
        TestSupport.cleanState();
        App app = (App) RuntimeEnvironment.getApplication();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Empty text is not a number, so the stored port cannot be parsed.
        typePort(s, "");
        try {
            // Creating and destroying StreamingService is what runs with the unparsable port
            // before the fallback of 4444 is checked.
            Robolectric.buildService(StreamingService.class).create().destroy();
            assertEquals(4444, app.getPuerto());
        } finally {
            // Stops the Mega HTTP server the service run may leave behind, even when the assert
            // fails.
            app.getMegaApi().httpServerStop();
        }
    }
}
