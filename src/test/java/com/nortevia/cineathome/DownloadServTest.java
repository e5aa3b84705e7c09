/*
 * Checks DownloadServ against a local HTTP server that can answer 500 a set number of times and
 * that sends a 200 KB body in two halves. Two latches control the order: half tells the test that
 * 100 KB has been sent, and rest lets the handler send the second half. Each test starts the
 * service through a ServiceController and later sends it pause, resume, show or cancel intents
 * through the same controller, so they reach the same instance. Results are read from the
 * notification manager's shadow, from the file in rutaD, and from the service's stopped state.
 */
package com.nortevia.cineathome;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nortevia.cineathome.Services.DownloadServ;
import com.nortevia.cineathome.utils.Constants;
import com.nortevia.cineathome.utils.TinyDB;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DownloadServ downloads a URL into rutaD with its notifications, retries, and its actions. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServTest {

    /**
     * 204 800 bytes, which the progress subtext shows as "200.0 KB".
     */
    private static final int SIZE = 200 * 1024;
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile.
     */
    private volatile int failures;               // answers 500 to this many requests first
    /**
     * half is counted down by the handler after the first 100 KB. rest is awaited by the handler
     * before the second 100 KB; each test counts it down when it wants the download to finish.
     */
    private final CountDownLatch half = new CountDownLatch(1), rest = new CountDownLatch(1);
    private App app;
    private File folder;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // rutaD is given a trailing slash, so the file name can be appended directly to build the
        // path.
        TinyDB db = TestSupport.cleanState();
        app = (App) RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "descargas");
        db.putString("rutaD", folder.getPath() + "/");
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // hits counts every request, failed ones included. The first `failures` requests get a
            // 500 with no body, where -1 means no response body.
            if (hits.incrementAndGet() <= failures) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                // Tells the waiting test that exactly half of the body has been sent.
                half.countDown();
                rest.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE / 2]);
            } catch (Exception e) {
                // the client went away (cancel)
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Lets a handler still held at half finish before the server stops.
        rest.countDown();
        server.stop(0);
    }

    private ServiceController<DownloadServ> start() {
        Intent intent = new Intent(app, DownloadServ.class);
        intent.putExtra(DownloadServ.URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/peli.mp4");
        intent.putExtra(DownloadServ.NAME, "Peli.mp4");
        // Flags 0 and start id 1; later commands use other ids so they are separate deliveries.
        return Robolectric.buildService(DownloadServ.class, intent).create().startCommand(0, 1);
    }

    private Notification shown(int id) {
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void downloadsWithProgressAndCompletedNotification() throws Exception {
        DownloadServ service = start().get();
        // await returns true only if the handler really sent the first half within 10 s.
        assertTrue(half.await(10, TimeUnit.SECONDS));
        TestSupport.idleUntil(5000, () -> shown(Constants.NOTIFICATION_DOWNLOAD).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shown(Constants.NOTIFICATION_DOWNLOAD);
        assertEquals("Peli.mp4", progress.extras.getString(Notification.EXTRA_TITLE));
        int percent = progress.extras.getInt(Notification.EXTRA_PROGRESS);
        // Must stay at 50 % or below, because the server holds the second half until rest is
        // released.
        assertTrue(percent + "%", percent > 0 && percent <= 50);
        // The total is computed from the declared length of 204 800 bytes, which gives "200.0 KB".
        assertTrue(progress.extras.getString(Notification.EXTRA_SUB_TEXT).endsWith(" KB de 200.0 KB"));
        rest.countDown();
        TestSupport.idleUntil(10000, () -> shown(Constants.NOTIFICATION_DOWNLOAD_FINAL) != null);
        assertEquals("¡Completado!", shown(Constants.NOTIFICATION_DOWNLOAD_FINAL).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ServiceChannelDown", shown(Constants.NOTIFICATION_DOWNLOAD_FINAL).getChannelId());
        assertEquals(SIZE, new File(folder, "Peli.mp4").length());
        // The service stopped itself after the download completed.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void retriesUpToItsCountThenGivesUp() throws Exception {
        // Released first, so the request that succeeds is not held back at half.
        rest.countDown();
        failures = 2; // two failed answers, then the file
        start();
        TestSupport.idleUntil(10000, () -> shown(Constants.NOTIFICATION_DOWNLOAD_FINAL) != null);
        // Two 500 answers plus one success make three requests.
        assertEquals(3, hits.get());
        assertTrue(new File(folder, "Peli.mp4").exists());

        // Clears the first run's final notification, so the null check below reflects only the
        // second run.
        nm.cancelAll();
        hits.set(0);
        // More failures than attempts: the first try plus four retries gives five requests, and
        // then the service stops.
        failures = 100; // the first try and four retries
        DownloadServ service = start().get();
        TestSupport.idleUntil(10000, () -> shadowOf(service).isStoppedBySelf());
        // Extra time so a late retry, if there were one, would be counted in hits before the
        // check.
        TestSupport.idle(500);
        assertEquals(5, hits.get());
        assertNull(shown(Constants.NOTIFICATION_DOWNLOAD_FINAL));
    }

    @Test
    public void pauseHoldsTheDownloadUntilResume() throws Exception {
        ServiceController<DownloadServ> controller = start();
        assertTrue(half.await(10, TimeUnit.SECONDS));
        // Sent through the same controller, so the running instance gets the pause.
        controller.withIntent(new Intent(app, DownloadServ.class).setAction(DownloadServ.ACTION_PAUSE)).startCommand(0, 2);
        rest.countDown();
        // This wait is expected to time out. The whole body is now available, yet while paused no
        // final notification appears.
        TestSupport.idleUntil(2000, () -> shown(Constants.NOTIFICATION_DOWNLOAD_FINAL) != null);
        assertNull(shown(Constants.NOTIFICATION_DOWNLOAD_FINAL));
        controller.withIntent(new Intent(app, DownloadServ.class).setAction(DownloadServ.ACTION_RESUME)).startCommand(0, 3);
        TestSupport.idleUntil(10000, () -> shown(Constants.NOTIFICATION_DOWNLOAD_FINAL) != null);
        assertEquals(SIZE, new File(folder, "Peli.mp4").length());
    }

    @Test
    public void mainActivityCancelsAndTheOtherActionsAnswer() throws Exception {
        ServiceController<DownloadServ> controller = start();
        assertTrue(half.await(10, TimeUnit.SECONDS));
        // Lets more than a second pass, so progress notifications are posted before the test
        // cancels them.
        TestSupport.idle(1100);
        nm.cancel(Constants.NOTIFICATION_DOWNLOAD);
        controller.withIntent(new Intent(app, DownloadServ.class).setAction(DownloadServ.ACTION_PAUSE)).startCommand(0, 2);
        TestSupport.idle(2000);
        // Paused, the service posts no progress notification, so the one cancelled above stays
        // gone.
        assertNull(shown(Constants.NOTIFICATION_DOWNLOAD)); // paused: no updates
        controller.withIntent(new Intent(app, DownloadServ.class).setAction(DownloadServ.ACTION_RESUME)).startCommand(0, 2);
        TestSupport.idle(1100);
        assertNotNull(shown(Constants.NOTIFICATION_DOWNLOAD));
        controller.withIntent(new Intent(app, DownloadServ.class).setAction(DownloadServ.ACTION_SHOW)).startCommand(0, 2);
        // ACTION_SHOW opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new TinyDB(app).putBoolean("login", true);
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("CANCELD", true);
        // MainActivity, started with CANCELD and a logged-in state, shows the toast and starts
        // DownloadServ with ACTION_CANCEL. The shadow only records that start, so the test hands
        // the intent to the controller itself.
        Robolectric.buildActivity(MainActivity.class, fromNotification).setup();
        assertEquals("Descarga cancelada.", ShadowToast.getTextOfLatestToast());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(DownloadServ.ACTION_CANCEL, cancel.getAction());
        controller.withIntent(cancel).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shown(Constants.NOTIFICATION_DOWNLOAD));
        // The body is released after the cancel, yet no final notification appears and the partial
        // file is gone.
        rest.countDown();
        TestSupport.idle(2000);
        assertNull(shown(Constants.NOTIFICATION_DOWNLOAD_FINAL));
        assertFalse(new File(folder, "Peli.mp4").exists());
    }
}
