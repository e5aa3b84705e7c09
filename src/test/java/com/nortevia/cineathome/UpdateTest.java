/*
 * Tests the Update activity built from hand-made extras, with each extra missing, and as started
 * by App.checkversion against a local HttpServer. Before each test, the server starts on a free
 * port. It answers /check with version JSON whose links point back to itself, and /app.apk with
 * 3000 zero bytes. It is stopped after each test. choices clicks Actualizar and reads the list
 * dialog's items. choose then clicks one of them, so it must follow choices while that dialog
 * shows.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.Services.Update;
import com.nortevia.cineathome.utils.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update screen, with its extras and the App's update values. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer server;
    private String base;
    private App app;

    @Before
    public void start() throws Exception {
        TestSupport.cleanState();
        DownloadApkTest.forgetFileProviderRoots();
        app = (App) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // base must be set before the contexts because the /check JSON embeds it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/check", exchange -> answer(exchange, ("{\"versionupdate\":\"1.1.0\",\"cambios\":\"- Arreglos\","
                + "\"linkup\":\"" + base + "/app.apk\",\"namev\":\"CineAtHome\",\"onlyapk\":true,"
                + "\"urlweb\":\"" + base + "/web\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> answer(exchange, new byte[3000]));
        server.start();
    }

    static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The length is declared up front: 3000 for the APK. A length of 0 would switch HttpServer
        // to chunked transfer, and both bodies here are non-empty.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * These four are the extras Update needs. linkup is never fetched by the tests that use them.
     */
    private static Intent extras() {
        return new Intent().putExtra("versionupdate", "1.1.0").putExtra("cambios", "- Arreglos")
                .putExtra("linkup", "x").putExtra("namev", "CineAtHome");
    }

    /** The choices of the "Actualizar" button (android:onClick="up"). */
    private static List<Object> choices(Update update) {
        ArrayList<android.view.View> button = new ArrayList<>();
        update.getWindow().getDecorView().findViewsWithText(button, "Actualizar", android.view.View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text contains "Actualizar" is taken as the button.
        button.get(0).performClick();
        // Idling for zero time runs the work already posted, so the choice dialog is showing
        // afterwards.
        TestSupport.idle(0);
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        assertTrue(TestSupport.texts(dialog).startsWith("¿Como Actualizar?"));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) items.add(dialog.getListView().getItemAtPosition(i));
        return items;
    }

    private static void choose(int item) {
        ListView list = ((AlertDialog) TestSupport.dialog()).getListView();
        // The clicked view comes from the list's own adapter, with position and id both equal to
        // the index.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        TestSupport.idle(0);
    }

    @Test
    public void showsVersionsAndChoices() {
        Update update = Robolectric.buildActivity(Update.class, extras()).setup().get();
        assertTrue(TestSupport.shows(update, "Actual: 1.0.0"));
        assertTrue(TestSupport.shows(update, "Disponible: 1.1.0"));
        assertTrue(TestSupport.shows(update, "- Arreglos"));
        // Without onlyapk, three choices appear and index 0 is the Play Store.
        assertEquals(Arrays.asList("Por Play Store", "Manual (Web)", "Descarga directa (APK)"), choices(update));
        choose(0);
        Intent store = shadowOf(update).getNextStartedActivity();
        // The Play Store pick opens the market address for the app's package and finishes Update.
        assertEquals("market://details?id=com.nortevia.cineathome", store.getDataString());
        assertTrue(update.isFinishing());

        Update back = Robolectric.buildActivity(Update.class, extras()).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void missingExtraShowsError() {
        // Each extra is removed alone, and the key is the assert message, so a failure names the
        // missing extra.
        for (String key : new String[]{"versionupdate", "cambios", "linkup", "namev"}) {
            Intent intent = extras();
            intent.removeExtra(key);
            Update update = Robolectric.buildActivity(Update.class, intent).setup().get();
            assertEquals("Error!!!", ShadowToast.getTextOfLatestToast());
            assertTrue(key, update.isFinishing());
        }
    }

    /**
     * The update check answering an only-APK version (its address replaced by a local one, encoded as the
     * app encodes): two choices, web opens the App's web address, APK asks for the permission and downloads.
     */
    @Test
    public void onlyApkFromUpdateCheck() throws InterruptedException {
        // checkversion reads CheckMain2, so the check goes to the local /check.
        app.CheckMain2 = Util.es(base + "/check");
        app.checkversion();
        Intent[] started = new Intent[1];
        // The lambda keeps the started intent in a one-element array, since captured locals cannot
        // be reassigned. The wait allows up to 10 s for the HTTP reply.
        TestSupport.idleUntil(10000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Update.class.getName(), started[0].getComponent().getClassName());
        assertTrue(app.isGoupdate());

        Update update = Robolectric.buildActivity(Update.class, started[0]).setup().get();
        assertTrue(TestSupport.shows(update, "Disponible: 1.1.0"));
        // onlyapk true drops the Play Store, so index 0 is web and index 1 is the APK.
        assertEquals(Arrays.asList("Manual (Web)", "Descarga directa (APK)"), choices(update));
        choose(0);
        assertEquals(base + "/web", shadowOf(update).getNextStartedActivity().getDataString());

        // Called only for its clicks: choosing web closed the dialog, and this opens it again so
        // choose(1) has a list.
        choices(update);
        choose(1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(update).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request code 1001 and a denied result lead to the toast below and no download.
        update.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Necesitas aceptar los permisos para descargar.", ShadowToast.getTextOfLatestToast());

        update.onRequestPermissionsResult(1001, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The name joins namev, versionupdate and ".apk": "CineAtHome" + "1.1.0" + ".apk".
        File apk = new File(update.getFilesDir(), "Download/CineAtHome1.1.0.apk");
        // The download shows a dialog while it runs, and its closing is taken as the end of the
        // download.
        TestSupport.idleUntil(10000, () -> TestSupport.dialog() == null);
        // 3000 bytes is exactly what /app.apk served.
        assertEquals(3000, apk.length());
        // The installer gets the APK as a content address through the app's file provider rather
        // than as a file path.
        assertEquals("content://com.nortevia.cineathome.provider/apk/CineAtHome1.1.0.apk",
                shadowOf(update).getNextStartedActivity().getDataString());
    }
}
