/*
 * Starts MainActivity with the login flag set and follows the login and drive listing through the
 * Mega API client held by App. A Watch listener is added before the activity. It records each
 * login result and the progress dialog text at every fetch update, so tests can check both the
 * messages shown and how many logins ran. Grid rows are checked by building each adapter view and
 * reading its file name and poster resource.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity logs in through LoginTask on the cloud stand-in and browses the drive. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** Records what the login dialog shows at each fetch update, and the login results. */
    static class Watch implements MegaRequestListenerInterface {
        final List<String> shown = new ArrayList<>();
        final List<Integer> logins = new ArrayList<>();

        public void onRequestStart(MegaApiJava api, MegaRequest request) {
        }

        public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
            // Text is recorded only while a dialog is showing, and trimmed so it can be matched
            // against a fixed pattern.
            if (TestSupport.dialog() != null) shown.add(TestSupport.texts(TestSupport.dialog()).trim());
        }

        public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
            // Only login requests are counted, so the size of this list tells how many logins,
            // including retries, have finished.
            if (request.getType() == MegaRequest.TYPE_LOGIN) logins.add(e.getErrorCode());
        }

        public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
        }
    }

    /**
     * The listener is added to the application's shared API object. It therefore also sees
     * requests from activities built later in the same test.
     */
    static Watch watch() {
        Watch w = new Watch();
        ((App) RuntimeEnvironment.getApplication()).getMegaApi().addRequestListener(w);
        return w;
    }

    static String row(GridView grid, int i) {
        // Each call builds a new row view with no recycled view, which runs the adapter's bind
        // code again.
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.filename)).getText().toString();
    }

    static int art(GridView grid, int i) {
        ImageView v = grid.getAdapter().getView(i, null, grid).findViewById(R.id.thumbnail);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void logsInListsTheDriveAndOpensFoldersSeriesAndFilms() {
        TinyDB db = TestSupport.cleanState();
        db.putBoolean("login", true);
        db.putString("last", "sesion-de-prueba");
        Watch w = watch();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(100);

        // The first dialog text is a cache percentage and the last is the data-building message;
        // after idle(100) no dialog remains. The whole list is passed as the failure message so
        // every text seen is shown.
        assertTrue(w.shown.toString(), w.shown.get(0).matches("Preparando caché\\.\\.\\. \\d+%"));
        assertEquals("Construyendo los datos.", w.shown.get(w.shown.size() - 1));
        assertNull(TestSupport.dialog());
        GridView grid = main.findViewById(R.id.grid_nodes);
        // The drive root must hold exactly these three categories at positions 0 to 2, because
        // later clicks use these positions.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Animes", row(grid, 0));
        assertEquals("Peliculas", row(grid, 1));
        assertEquals("Series", row(grid, 2));
        assertEquals(R.drawable.poster3_s, art(grid, 2));

        // A category opens in place; the series in it shows without its id tag.
        grid.performItemClick(null, 2, 2);
        assertEquals(1, grid.getAdapter().getCount());
        // The trailing space is what is left of "Dark id_70523" once the id tag is cut off.
        assertEquals("Dark ", row(grid, 0));
        // Back goes up, then leaves.
        main.onBackPressed();
        assertEquals("Series", row(grid, 2));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // A series opens Series2 on its folder.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = main.findViewById(R.id.grid_nodes);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Series2.class.getName(), next.getComponent().getClassName());
        App app = (App) main.getApplication();
        // Opening a series stores two things in App for Series2: its folder handle, and the number
        // 70523 taken from the "id_" suffix of its name.
        assertEquals("Dark id_70523", app.getMegaApi().getNodeByHandle(app.getSavehandle()).getName());
        assertEquals(70523, app.getId());

        // Coming back, the series' category is shown again; a film file goes to Splash1.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = main.findViewById(R.id.grid_nodes);
        // A new MainActivity reopens in the category last shown. One back press returns to the
        // root, and then position 1 (the films) and its first file are chosen.
        assertEquals("Dark ", row(grid, 0));
        main.onBackPressed();
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash1.class.getName(), next.getComponent().getClassName());
        assertEquals("Up animacion id_14160.mp4", app.getH().getName());
        // Three activities were built but only one login finished, so the later screens reuse the
        // logged-in session.
        assertEquals(1, w.logins.size());
    }

    @Test
    public void posterLookupsStartNoNewVolleyThreads() {
        TinyDB db = TestSupport.cleanState();
        db.putBoolean("login", true);
        db.putString("last", "sesion-de-prueba");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.grid_nodes);
        grid.performItemClick(null, 2, 2);
        // Counts Volley network dispatcher threads before the rows are bound again. The bound of 4
        // allows one queue to start, since each queue runs four dispatchers, but not a new queue
        // per lookup.
        long before = dispatchers();
        // Each bind of "Dark id_70523" (no poster stored) asks TMDB; the app's one queue serves them.
        for (int i = 0; i < 3; i++) row(grid, 0);
        assertTrue(dispatchers() - before <= 4);
    }

    static long dispatchers() {
        // Counts every live thread in the process that is a Volley network dispatcher, whichever
        // queue started it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void unreadableDriveFailsTheLoginAndRetriesOnce() {
        String before = System.getProperty("cineathome.drive");
        // A folder that does not exist is set as the drive location so the login fails. The
        // previous value is restored in finally.
        System.setProperty("cineathome.drive", "target/no-existe-" + System.nanoTime());
        try {
            TinyDB db = TestSupport.cleanState();
            db.putBoolean("login", true);
            Watch w = watch();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Both toasts appear during setup: the password error, then the retry notice, with one
            // login result recorded.
            assertTrue(ShadowToast.showedToast("Error: PSW, intentalo nuevamente."));
            assertTrue(ShadowToast.showedToast("Problemas con el servidor, reintentando conexión...."));
            assertEquals(1, w.logins.size());
            // The cache wipe retries once, 2 s later; the second failure does not retry again.
            TestSupport.idle(2100);
            assertEquals(2, w.logins.size());
            TestSupport.idle(30000);
            assertEquals(2, w.logins.size());
            // The retry ends with an error code. Afterwards no dialog is left and the grid has no
            // adapter.
            assertTrue(w.logins.get(1) != MegaError.API_OK);
            assertNull(TestSupport.dialog());
            GridView grid = main.findViewById(R.id.grid_nodes);
            assertNull(grid.getAdapter());
            // Opening the screen again logs in again: the failed retry left no login in progress.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(3, w.logins.size());
        } finally {
            // clearProperty is needed when the property was unset at the start, because
            // System.setProperty rejects a null value.
            if (before == null) System.clearProperty("cineathome.drive");
            else System.setProperty("cineathome.drive", before);
        }
    }
}
