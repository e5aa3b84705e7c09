/*
 * Covers two error screens that send the user back to MainActivity. Report takes an error code as
 * an extra and shows a dialog with the current film's name and a message for that code; Enviar
 * opens a mail chooser and Cancelar returns at once. Colapse shows a fixed text with a back
 * button. The @Before logs the cloud API in from the stored session and sets app.setH to the
 * sample film, because Report reads the film name from there. assertMain checks that each screen
 * returns with CLEAR_TASK and finishes.
 */
package com.nortevia.cineathome;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report (a blocked file, from StreamingService) and Colapse (over-quota). */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest {
    /**
     * The name of the node with id 14160 in the sample drive.
     */
    private static final String FILM = "Up animacion id_14160.mp4";
    private App app;

    /** The film being streamed, from the sample drive, as app.getH() when the service reports. */
    @Before
    public void film() {
        TestSupport.cleanState();
        app = (App) RuntimeEnvironment.getApplication();
        MegaApiAndroid api = app.getMegaApi();
        // Both calls pass no listener; the short idles let their callbacks run before the tree is
        // read.
        api.fastLogin(app.getLast(), null);
        TestSupport.idle(100);
        api.fetchNodes(null);
        TestSupport.idle(100);
        app.setH(MainActivity.findById(api, api.getRootNode(), "14160", false));
        assertEquals(FILM, app.getH().getName());
    }

    private ActivityController<Report> report(int code) {
        Intent intent = new Intent(app, Report.class).putExtra("errorcode", code);
        return Robolectric.buildActivity(Report.class, intent).setup();
    }

    /**
     * The start must clear the task, so back cannot return to the error screen.
     */
    private static void assertMain(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
    }

    /** A damaged file: Enviar opens the e-mail chooser; back from it, MainActivity. */
    @Test
    public void reportSendsMailThenReturns() {
        // Code -16 selects the message about the file being damaged on the server.
        ActivityController<Report> controller = report(-16);
        Report report = controller.get();
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        String shown = TestSupport.texts(dialog);
        assertTrue(shown, shown.startsWith("Enviar Reporte"));
        assertTrue(shown, shown.contains(FILM + "\n\nSe ha dañado en el servidor."));
        assertTrue(shown, shown.contains("Código de error: -16"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Report File: " + FILM + " V: 1.0.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Code Error: -16"));
        // Only the chooser was started; the return to MainActivity happens later, on resume.
        assertNull(shadowOf(report).getNextStartedActivity());

        // Pause and then resume stand for coming back from the chooser; the resume is what starts
        // MainActivity.
        controller.pause().resume();
        assertMain(report);
    }

    /** Each code has its own text (-6 is the cloud's "too many connections"); Cancelar returns at once. */
    @Test
    public void reportCodesAndCancel() {
        // Each row pairs a code with the message Report shows for it, spelled exactly as the
        // screen writes it.
        String[][] cases = {
                {"-5", "Presanta solicitud fallida de forma permanente"},
                {"-8", "Recurso expirado en tu solicitud"},
                {"-6", "Demasiadas conexiones en este recurso"}};
        for (String[] c : cases) {
            Report report = report(Integer.parseInt(c[0])).get();
            String shown = TestSupport.texts(TestSupport.dialog());
            assertTrue(shown, shown.contains(FILM + "\n\n" + c[1]));
            // texts lists the button labels after the message, so the dialog's text ends with the
            // code line followed by "Cancelar" and "Enviar".
            assertTrue(shown, shown.endsWith("Código de error: " + c[0] + "\nCancelar\nEnviar\n"));
            ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.idle(0);
            assertMain(report);
        }
    }

    @Test
    public void colapseTellsAndReturns() {
        Colapse colapse = Robolectric.buildActivity(Colapse.class).setup().get();
        assertTrue(TestSupport.shows(colapse, "Servidor saturado, inténtalo más tarde."));
        // The back button returns to MainActivity the same way Report does.
        colapse.findViewById(R.id.volver).performClick();
        assertMain(colapse);
    }
}
