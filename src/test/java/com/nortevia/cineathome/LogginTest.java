package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in (Loggin) against the user database. */
@RunWith(RobolectricTestRunner.class)
public class LogginTest {

    private static void storeUser(String pass, String code) {
        FirebaseDatabase.getInstance().getReference("M/users/ana@mail,example")
                .setValue(new DataBase("id1", "Ana", "ana@mail,example", pass, code));
    }

    private static Loggin signIn(String email, String pass) {
        Loggin l = Robolectric.buildActivity(Loggin.class).setup().get();
        ((EditText) l.findViewById(R.id.email_text)).setText(email);
        ((EditText) l.findViewById(R.id.password_text)).setText(pass);
        l.findViewById(R.id.button_login).performClick();
        TestSupport.idle(10);
        return l;
    }

    private static void assertSignedIn(Loggin l, TinyDB db) {
        assertTrue(TestSupport.shows(l, "¡Bienvenido!"));
        assertEquals("ana@mail,example", db.getString("useremail"));
        assertTrue(db.getBoolean("login", false));
        assertTrue(db.getBoolean("registro", false));
        assertEquals("null", db.getString("premium"));
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredUserSignsIn() {
        TinyDB db = TestSupport.cleanState();
        storeUser(Util.es("secreto1"), "null");
        Loggin l = signIn("Ana@Mail.example", "secreto1");
        // only this user's node is read, not all users with their passwords
        assertEquals("ana@mail,example", ((DatabaseReference) ReflectionHelpers.getField(l, "getdb")).getKey());
        assertSignedIn(l, db);
    }

    @Test
    public void plainStoredPasswordSignsIn() {
        TinyDB db = TestSupport.cleanState();
        storeUser("secreto1", "null");
        assertSignedIn(signIn("ana@mail.example", "secreto1"), db);
    }

    @Test
    public void formErrorsWrongPasswordAndUnknownEmail() {
        TinyDB db = TestSupport.cleanState();
        storeUser(Util.es("secreto1"), "null");
        Loggin l = signIn("", "x");
        assertEquals(l.getString(R.string.error_enter_email), String.valueOf(((EditText) l.findViewById(R.id.email_text)).getError()));
        l = signIn("ana@mail", "x");
        assertEquals(l.getString(R.string.error_invalid_email), String.valueOf(((EditText) l.findViewById(R.id.email_text)).getError()));
        l = signIn("ana@mail.example", "");
        assertEquals(l.getString(R.string.error_enter_password), String.valueOf(((EditText) l.findViewById(R.id.password_text)).getError()));

        l = signIn("ana@mail.example", "secreto2");
        assertTrue(TestSupport.shows(l, "Contraseña incorrecta!"));
        assertNull(shadowOf(l).getNextStartedActivity());
        assertFalse(db.getBoolean("login", false));

        l = signIn("luis@mail.example", "secreto1");
        assertTrue(TestSupport.shows(l, "Email no registrado o incorrecto!"));
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("¿Registrar Email?"));
        RegisterTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertEquals("luis@mail.example", next.getStringExtra("EMAIL"));
        assertFalse(db.getBoolean("login", false));
    }

    @Test
    public void storedCodeActivatesPremium() throws Exception {
        TinyDB db = TestSupport.cleanState();
        storeUser(Util.es("secreto1"), "ABC123");
        Loggin l = signIn("ana@mail.example", "secreto1");
        assertEquals("ABC123", db.getString("premium"));
        TestSupport.idleUntil(30000, () -> TestSupport.dialog() != null);
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Cuenta PREMIUM Activada"));
        Map<?, ?> logins = RegisterTest.read("M/PP/ABC123").getValue(Map.class);
        assertEquals(1, logins.size());
        assertTrue(logins.keySet().iterator().next().toString().startsWith("L_"));
        RegisterTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportAndPremiumFormLinks() {
        TestSupport.cleanState();
        Loggin l = Robolectric.buildActivity(Loggin.class).setup().get();
        l.findViewById(R.id.button2).performClick();
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Soporte - Contactar"));
        RegisterTest.press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        ArrayList<View> link = new ArrayList<>();
        l.getWindow().getDecorView().findViewsWithText(link, "Obtener cuenta PREMIUM", View.FIND_VIEWS_WITH_TEXT);
        link.get(0).performClick();
        Intent form = shadowOf(l).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString().startsWith("https://docs.google.com/forms/"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        link.get(0).performClick();
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("ningún navegador web"));
    }
}
