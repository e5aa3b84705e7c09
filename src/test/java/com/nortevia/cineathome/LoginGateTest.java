package com.nortevia.cineathome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry gate (Login) that MainActivity sends a user without the login flag to. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

    private static String sum(Login a) {
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(((TextView) a.findViewById(R.id.textView2)).getText());
        assertTrue(m.find());
        return String.valueOf(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)));
    }

    private static void answer(Login a, String text) {
        ((EditText) a.findViewById(R.id.respuesta)).setText(text);
        a.findViewById(R.id.button3).performClick();
    }

    private static void tick(Login a, int box, String title, int button) {
        a.findViewById(box).performClick();
        Dialog d = TestSupport.dialog();
        assertTrue(TestSupport.texts(d).contains(title));
        ((AlertDialog) d).getButton(button).performClick();
        TestSupport.idle(10);
    }

    @Test
    public void newUserPassesTheGateAndReachesMain() {
        TinyDB db = TestSupport.cleanState();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        tick(login, R.id.acepto, "Términos y condiciones", DialogInterface.BUTTON_POSITIVE);
        tick(login, R.id.confm, "Confirmar", DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 3; i++) answer(login, sum(login));
        assertEquals("¡Completado!", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        TestSupport.idle(300);
        assertTrue(db.getBoolean("login", false));
        assertEquals("null", db.getString("premium"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void termsAgeAndAnswersAreChecked() {
        TinyDB db = TestSupport.cleanState();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        CheckBox terms = login.findViewById(R.id.acepto), age = login.findViewById(R.id.confm);

        answer(login, sum(login));
        assertTrue(TestSupport.shows(login, "debes de aceptar los términos"));
        tick(login, R.id.acepto, "Términos y condiciones", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(terms.isChecked());
        tick(login, R.id.acepto, "Términos y condiciones", DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isChecked());
        answer(login, sum(login));
        assertTrue(TestSupport.shows(login, "debes confirmar que eres mayor de edad"));
        tick(login, R.id.confm, "Confirmar", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(age.isChecked());
        tick(login, R.id.confm, "Confirmar", DialogInterface.BUTTON_POSITIVE);
        assertTrue(age.isChecked());

        TextView question = login.findViewById(R.id.textView2);
        String before = question.getText().toString();
        answer(login, "7");
        assertTrue(TestSupport.shows(login, "debes de ingresar una respuesta"));
        assertNotEquals(before, question.getText().toString());
        before = question.getText().toString();
        answer(login, "");
        answer(login, "99999");
        assertTrue(TestSupport.shows(login, "no es la repuesta"));
        assertNotEquals(before, question.getText().toString());
        assertEquals("Verificación.... (1/3): ", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        answer(login, sum(login));
        assertEquals("Verificación.... (2/3): ", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        TestSupport.idle(300);
        assertFalse(db.getBoolean("login", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
