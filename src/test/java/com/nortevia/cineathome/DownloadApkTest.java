/*
 * Exercises DownloadApk against a local HTTP server that sends a 2048-byte body in two halves of
 * 1024 bytes and holds back the second half until the test releases a latch. Holding the body back
 * gives the test a fixed point at exactly 50 %. start builds the server and an Update activity to
 * host the dialog. Each test then constructs DownloadApk and polls three things: the dialog text,
 * the file under the app's files folder, and the next activity the host started. stop releases the
 * latch before stopping the server, so that a handler thread still waiting is not left blocked.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.Services.DownloadApk;
import com.nortevia.cineathome.Services.Update;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DownloadApk against an HTTP server of the test on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    /**
     * Every byte is set to 7 in start, and the saved file is compared byte for byte against this
     * array.
     */
    private final byte[] apk = new byte[2048];
    /**
     * Counted down once, by the test or by stop; the handler waits on it between the two halves of
     * the body.
     */
    private final CountDownLatch half = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Update host;

    @Before
    public void start() throws Exception {
        // The cached roots would still point at the storage folder of an earlier test, so the
        // content URI would resolve against the wrong folder. Clearing them comes before the host
        // activity is built.
        forgetFileProviderRoots();
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the default queue
        // length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vlc.apk", exchange -> {
            // The full length is declared before any bytes are sent, so the client can compute
            // progress: 1024 of 2048 bytes is 50 %.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, 0, 1024);
                out.flush();
                // The timeout lets the handler finish on its own after 10 s, even if the test
                // never counts down.
                half.await(10, TimeUnit.SECONDS); // the second half once the test has seen 50 %
                out.write(apk, 1024, 1024);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Holds the port chosen by the system; it is used both in the intent extra and in the URLs
        // given to DownloadApk.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Update is one of the screens that start DownloadApk (Temps is the other).
        Intent intent = new Intent().putExtra("versionupdate", "1.1.0").putExtra("cambios", "-")
                .putExtra("linkup", base + "/vlc.apk").putExtra("namev", "CineAtHome");
        // setup() takes the activity through create, start and resume, so it can show the download
        // dialog.
        host = Robolectric.buildActivity(Update.class, intent).setup().get();
    }

    /** FileProvider keeps the roots it read in a static map; Robolectric gives each test another storage folder. */
    static void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the library has no field with this name.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stop() {
        // Releases a handler that is still waiting between halves, so stopping the server does not
        // leave it blocked for up to 10 s.
        half.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsShowsProgressAndOpensInstaller() throws Exception {
        new DownloadApk(host, "CineAtHome.vlc", base + "/vlc.apk");
        // The loading text is shown right away on construction, before any byte has arrived.
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Cargando..."));
        // The progress stops at exactly 50 % because the server sends 1024 of 2048 bytes and then
        // waits on the latch.
        TestSupport.idleUntil(10000, () -> TestSupport.texts(TestSupport.dialog()).contains("Descargando... 50%"));
        assertTrue(TestSupport.texts(TestSupport.dialog()).contains("Descargando... 50%"));
        half.countDown();
        // Once the second half arrives, the download completes and the dialog is dismissed.
        TestSupport.idleUntil(10000, () -> TestSupport.dialog() == null);
        assertNull(TestSupport.dialog());

        File file = new File(host.getFilesDir(), "Download/CineAtHome.vlc.apk"); // the app's own storage
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file name is the name argument plus ".apk"; the authority and the "apk" segment come
        // from the app's FileProvider setup.
        assertEquals("content://com.nortevia.cineathome.provider/apk/CineAtHome.vlc.apk", install.getDataString());
        // The installer can only read the content URI if this read grant is set.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        File file = new File(host.getFilesDir(), "Download/CineAtHome.vlc.apk");
        new DownloadApk(host, "CineAtHome.vlc", base + "/vlc.apk");
        // Waits until the file exists, meaning the download has started and is held at half.
        TestSupport.idleUntil(10000, () -> file.exists());
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the tasks already queued on the main looper, including the work started by
        // the click.
        TestSupport.idle(0); // the button's click runs on the main looper
        // Releases the rest of the body. If the download ignored the cancel, it would now finish,
        // and the next poll would see an installer started.
        half.countDown();
        TestSupport.idleUntil(10000, () -> !file.exists() || shadowOf(host).peekNextStartedActivity() != null);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertFalse(file.exists());
    }

    /** A missing file (404) and a server that is gone: no file is left, the dialog closes, no installer. */
    @Test
    public void failedUrlLeavesNoFile() throws Exception {
        // The first URL gets a 404, since only /vlc.apk has a handler. The second runs after the
        // server was stopped at the end of the first pass, so nothing listens on that port.
        String[] urls = {base + "/missing.apk", base + "/vlc.apk"};
        for (String url : urls) {
            File file = new File(host.getFilesDir(), "Download/CineAtHome.mx.apk");
            new DownloadApk(host, "CineAtHome.mx", url);
            TestSupport.idleUntil(10000, () -> TestSupport.dialog() == null);
            assertNull(url, TestSupport.dialog());
            assertFalse(url, file.exists());
            assertNull(shadowOf(host).getNextStartedActivity());
            server.stop(0); // then nothing listens on the port any more
        }
    }
}
