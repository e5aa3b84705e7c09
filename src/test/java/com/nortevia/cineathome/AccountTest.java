/*
 * Drives the account screen under Robolectric, starting from the state that
 * TestSupport.cleanState() prepares. Each test seeds a signed-in user with open(), which stores
 * the user key in preferences and writes that user's record, with an es()-encoded password, before
 * the screen is built. The tests then click buttons and check the toasts, field errors, stored
 * record and next activity. Stored records are read back through the RegisterTest helpers.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screen reached from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The record key has a comma where the address has a dot. The first test checks that the
     * screen shows the address with the dot.
     */
    static final String KEY = "ana@mail,example";

    /** Taps the row of the preference with the given key on the settings screen. */
    static void tapPreference(SettingsActivity s, String key) {
        ListView list = s.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only rows whose adapter item is a Preference with that key count. The click uses the
            // row index as both position and id.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("Sin preferencia " + key);
    }

    private static Account open(TinyDB db) {
        db.putString("useremail", KEY);
        // The record is written before the activity is built, and idle(10) follows. This way the
        // name and address fields are filled before any assertion reads them.
        FirebaseDatabase.getInstance().getReference("M/users/" + KEY)
                .setValue(new DataBase("id1", "Ana", KEY, Util.es("secreto1"), "null"));
        Account a = Robolectric.buildActivity(Account.class).setup().get();
        TestSupport.idle(10);
        return a;
    }

    private static EditText field(Account a, int id) {
        return a.findViewById(id);
    }

    private static DataSnapshot user() {
        return RegisterTest.read("M/users/" + KEY);
    }

    @Test
    public void settingsOpensAccountThatChangesTheName() {
        TinyDB db = TestSupport.cleanState();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tapPreference(s, "cuenta");
        // Under Robolectric the tap only records the next intent. The screen is therefore built
        // directly with open().
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(Account.class.getName(), next.getComponent().getClassName());

        Account a = open(db);
        assertEquals("Ana", field(a, R.id.name).getText().toString());
        assertEquals("ana@mail.example", field(a, R.id.email).getText().toString());
        field(a, R.id.name).setText("Ana María");
        a.findViewById(R.id.cambiardatos).performClick();
        TestSupport.idle(10);
        assertTrue(TestSupport.shows(a, "Nombre Cambiado!"));
        assertEquals("Ana María", RegisterTest.text(user(), "name"));
    }

    @Test
    public void passwordChangeRules() {
        TinyDB db = TestSupport.cleanState();
        Account a = open(db);
        // The order matters. A one-character password fails the length rule first. Mismatched
        // fields then keep "secreto1" stored, and only matching fields replace it. The last check
        // shows that a password change does not also report a name change.
        field(a, R.id.npass).setText("x");
        a.findViewById(R.id.cambiardatos).performClick();
        TestSupport.idle(10);
        assertTrue(TestSupport.shows(a, "Contraseña muy corta."));
        field(a, R.id.npass).setText("nueva1");
        field(a, R.id.cpass).setText("nueva2");
        a.findViewById(R.id.cambiardatos).performClick();
        TestSupport.idle(10);
        assertEquals("Contraseñas no son iguales.", String.valueOf(field(a, R.id.npass).getError()));
        assertEquals("secreto1", Util.ds(RegisterTest.text(user(), "pass")));
        field(a, R.id.cpass).setText("nueva1");
        a.findViewById(R.id.cambiardatos).performClick();
        TestSupport.idle(10);
        assertTrue(TestSupport.shows(a, "Contraseña Cambiada!"));
        assertEquals("nueva1", Util.ds(RegisterTest.text(user(), "pass")));
        assertFalse(TestSupport.shows(a, "Nombre Cambiado!"));
    }

    @Test
    public void logoutAndRemove() {
        TinyDB db = TestSupport.cleanState();
        Account a = open(db);
        // The premium code is set after opening, so the logout click is what changes it. It must
        // then read as the literal text "null", because getString without a default would give ""
        // for a removed key.
        db.putString("premium", "ABC123");
        a.findViewById(R.id.logout).performClick();
        assertEquals("null", db.getString("useremail", "null"));
        assertEquals("null", db.getString("premium"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = open(db);
        a.findViewById(R.id.remove).performClick();
        TestSupport.idle(10);
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("BORRAR PERMANENTEMENTE"));
        // The negative button of the delete confirmation keeps the record. Only the positive one
        // removes it, clears the user key and returns to Settings.
        RegisterTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(RegisterTest.read("M/users").hasChild(KEY));
        a.findViewById(R.id.remove).performClick();
        TestSupport.idle(10);
        RegisterTest.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(RegisterTest.read("M/users").hasChild(KEY));
        assertEquals("null", db.getString("useremail", "null"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutUserOffersCreateOrSignIn() {
        TestSupport.cleanState();
        Account a = Robolectric.buildActivity(Account.class).setup().get();
        // With no stored user, a dialog opens at once. Positive goes to Register with the "home"
        // extra true, negative goes to Loggin, and neutral finishes the screen; each case uses a
        // newly built activity.
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("No tienes tu Usuario"));
        RegisterTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("home", false));

        a = Robolectric.buildActivity(Account.class).setup().get();
        RegisterTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Loggin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a = Robolectric.buildActivity(Account.class).setup().get();
        RegisterTest.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.isFinishing());
    }
}
