package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register stores a new user in the user database and opens MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /** The database node at the path, read the way the app reads it. */
    static DataSnapshot read(String path) {
        final DataSnapshot[] out = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s; }
            public void onCancelled(DatabaseError e) { }
        });
        TestSupport.idle(10);
        return out[0];
    }

    static String text(DataSnapshot s, String path) {
        return s.child(path).getValue(String.class);
    }

    /** Presses a button of the dialog on screen; its listener runs through the main looper. */
    static void press(int which) {
        ((AlertDialog) TestSupport.dialog()).getButton(which).performClick();
        TestSupport.idle(10);
    }

    private static Register form(String name, String email, String pass, String cpass, boolean terms) {
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) r.findViewById(R.id.name)).setText(name);
        ((EditText) r.findViewById(R.id.email)).setText(email);
        ((EditText) r.findViewById(R.id.pass)).setText(pass);
        ((EditText) r.findViewById(R.id.cpass)).setText(cpass);
        if (terms) {
            r.findViewById(R.id.acepto).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
        }
        return r;
    }

    private static void send(Register r) {
        r.addreg(r.findViewById(R.id.acepto));
        TestSupport.idle(10);
    }

    private static CharSequence error(Register r, int id) {
        return ((EditText) r.findViewById(id)).getError();
    }

    @Test
    public void newUserIsStoredAndOpensMain() {
        TinyDB db = TestSupport.cleanState();
        Register r = form("Ana", "Ana.Ruiz@mail.example", "secreto1", "secreto1", true);
        assertTrue(((CheckBox) r.findViewById(R.id.acepto)).isChecked());
        send(r);

        DataSnapshot user = read("M/users/ana,ruiz@mail,example");
        assertNotNull(user);
        assertEquals("Ana", text(user, "name"));
        assertEquals("ana,ruiz@mail,example", text(user, "email"));
        assertEquals("secreto1", Util.ds(text(user, "pass")));
        assertFalse("secreto1".equals(text(user, "pass")));
        assertEquals("null", text(user, "code"));
        assertNotNull(text(user, "id"));
        assertEquals("ana,ruiz@mail,example", db.getString("useremail"));
        assertTrue(db.getBoolean("login", false));
        assertTrue(db.getBoolean("registro", false));
        assertEquals("null", db.getString("premium"));
        assertEquals(MainActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidFormsStoreNothing() {
        TestSupport.cleanState();
        Register r = form("Ana", "ana@mail.example", "secreto1", "secreto1", false);
        send(r);
        assertTrue(TestSupport.shows(r, "debes de aceptar los términos"));
        r.findViewById(R.id.acepto).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) r.findViewById(R.id.acepto)).isChecked());

        String[][] cases = {
                {"", "ana@mail.example", "secreto1", "secreto1", "Por favor ingresa un nombre."},
                {"Ana", "ana@mail", "secreto1", "secreto1", "Email incorrecto (debes de registrar TÚ CORREO personal)."},
                {"Ana", "ana@app.com", "secreto1", "secreto1", "Email incorrecto (debes de registrar TÚ CORREO personal)."},
                {"Ana", "ana@mail.example", "1234", "1234", "La contraseña debe tener minimo 5 caracteres."},
                {"Ana", "ana@mail.example", "secreto1", "secreto2", "Contraseñas no son iguales."},
        };
        int[] field = {R.id.name, R.id.email, R.id.email, R.id.pass, R.id.pass};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            r = form(c[0], c[1], c[2], c[3], true);
            send(r);
            assertEquals(c[4], String.valueOf(error(r, field[i])));
            assertNull(shadowOf(r).getNextStartedActivity());
        }
        assertFalse(read("M").hasChild("users"));
    }

    @Test
    public void storedEmailShowsTheRegisteredDialog() {
        TinyDB db = TestSupport.cleanState();
        FirebaseDatabase.getInstance().getReference("M/users/ana@mail,example/name").setValue("Ana");
        Register r = form("Otra", "ana@mail.example", "secreto1", "secreto1", true);
        send(r);
        // only this e-mail's node is read, not all users with their passwords
        assertEquals("ana@mail,example", ((DatabaseReference) ReflectionHelpers.getField(r, "getdb")).getKey());
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Email Registrado!"));
        assertEquals("Ana", text(read("M/users/ana@mail,example"), "name"));
        assertFalse(db.getBoolean("login", false));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(Loggin.class.getName(), next.getComponent().getClassName());
    }
}
