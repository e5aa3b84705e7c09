package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PRO gratis through the Facebook steps. */
@RunWith(RobolectricTestRunner.class)
public class FreeTest {

    private static String title() {
        return TestSupport.texts(TestSupport.dialog()).split("\n")[0];
    }

    private static void press(String button) {
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        assertEquals(button, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
    }

    /**
     * No Facebook app: page in the browser, back, share link (from the update check's answer, its address
     * replaced by a local one, encoded as the app encodes), back, Activar stores the code, MainActivity.
     */
    @Test
    public void stepsActivateFreePro() throws Exception {
        TinyDB db = TestSupport.cleanState();
        App app = (App) RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> UpdateTest.answer(exchange,
                "{\"versionupdate\":\"1.0.0\",\"linkpubli\":\"https://www.facebook.com/publicacion/1\"}".getBytes(StandardCharsets.UTF_8)));
        server.start();
        try {
            app.CheckMain2 = Util.es("http://127.0.0.1:" + server.getAddress().getPort() + "/check");
            app.checkversion();
            TestSupport.idleUntil(10000, () -> !db.getString("linkpubli").isEmpty());
        } finally {
            server.stop(0);
        }
        assertNull(shadowOf(app).getNextStartedActivity()); // same version: no Update
        ActivityController<free> controller = Robolectric.buildActivity(free.class).setup();
        free screen = controller.get();
        assertEquals("Primer paso - Facebook 1/2", title());
        press("Vamos!");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/123456789012345/", page.getDataString());

        controller.pause().resume();
        assertEquals("Sefundo paso - Facebook Compartir 2/2", title());
        press("Vamos!");
        assertEquals("https://www.facebook.com/publicacion/1", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals("null", db.getString("premium", "null"));

        controller.pause().resume();
        assertEquals("¡Enhorabuena!", title());
        press("Activar");
        assertEquals("cinemovilFREE", db.getString("premium", "null"));
        assertEquals("Código Activado.", ShadowToast.getTextOfLatestToast());
        assertEquals("¡Activado!", title());
        press("Ok");
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Facebook app installed: its page opens in the app. A step advances only when its link was opened,
     * and a disabled app opens nothing, so the first step comes back.
     */
    @Test
    public void stepOrderWithFacebookApp() {
        TinyDB db = TestSupport.cleanState();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        ActivityController<free> controller = Robolectric.buildActivity(free.class).setup();
        free screen = controller.get();
        controller.pause().resume(); // back without tapping: still the first step
        assertEquals("Primer paso - Facebook 1/2", title());
        press("Vamos!");
        assertEquals("fb://page/123456789012345/", shadowOf(screen).getNextStartedActivity().getDataString());
        controller.pause().resume();
        assertEquals("Sefundo paso - Facebook Compartir 2/2", title());
        controller.pause().resume(); // share not opened: no activation yet
        assertEquals("Sefundo paso - Facebook Compartir 2/2", title());
        assertEquals("null", db.getString("premium", "null"));

        info.applicationInfo.enabled = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ActivityController<free> disabled = Robolectric.buildActivity(free.class).setup();
        press("Vamos!");
        assertNull(shadowOf(disabled.get()).getNextStartedActivity());
        disabled.pause().resume();
        assertEquals("Primer paso - Facebook 1/2", title());
    }
}
