/*
 * Follows films from the point they are chosen to their screen, always through Splash1. A film
 * from the cloud browser goes to ActivityVideo and plays through StreamingService on the port set
 * in settings. A catalogue film with a URL goes to PelisVideo and downloads through DownloadServ.
 * Splash1 waits for ad loads once enough plays are counted; with premium set it opens the next
 * screen after a second. next builds each screen from the intent its predecessor started, so
 * extras carry over. The last test starts ActivityVideo directly, to cover both the no-session
 * return home and the search for a film.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.GridView;
import android.widget.TextView;

import com.nortevia.cineathome.Player.ExoPlayerActivity;
import com.nortevia.cineathome.Services.DownloadServ;
import com.nortevia.cineathome.Services.DownloadService;
import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A film from the cloud browser or with a URL, through Splash1 to its screen; LoginTask2. */
@RunWith(RobolectricTestRunner.class)
public class FilmTest {

    private TinyDB db;
    private App app;
    private File folder;

    @Before
    public void setUp() {
        db = TestSupport.cleanState();
        app = (App) RuntimeEnvironment.getApplication();
        db.putBoolean("login", true);
        folder = new File(app.getCacheDir(), "descargas");
        db.putString("rutaD", folder.getPath() + "/");
        // Granted up front, so the download clicks start their services without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Follows the activity the given one started (or fails when none). */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built from the recorded intent, so it receives the extras its
        // predecessor set.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void cloudFilmFromBrowserPlaysAndDownloads() throws Exception {
        db.putString("last", "sesion-de-prueba");
        int port;
        // Binding port 0 and closing it gives a port number the app can bind next.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        db.putString("puerto", String.valueOf(port)); // Ajustes > Puerto: other runs may hold 4444
        // Four counted plays go past the free ones, so Splash1 waits for ads before it opens the
        // film.
        for (int i = 0; i < 4; i++) app.setContarplays(); // past the free plays: ads are asked for
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(10000, () -> ((GridView) main.findViewById(R.id.grid_nodes)).getCount() > 0);
        GridView grid = main.findViewById(R.id.grid_nodes);
        // First the folder, then the film; indexOf reads the node list as it is after the folder
        // opens.
        grid.performItemClick(null, indexOf(main, "Peliculas."), 0);
        grid.performItemClick(null, indexOf(main, "Up animacion id_14160.mp4"), 0);
        Splash1 splash = next(main, Splash1.class);

        // Together the two idles make 16 s. At 11 s only three failed loads have passed, and the
        // fourth, by 16 s, ends the wait.
        TestSupport.idle(11000); // three failed loads: still waiting
        assertNull(shadowOf(splash).getNextStartedActivity());
        TestSupport.idle(5000); // the fourth ends the wait
        ActivityVideo video = next(splash, ActivityVideo.class);
        TestSupport.idle(100);
        assertEquals("Up animacion", video.getTitle().toString());
        assertEquals("Up animacion", ((TextView) video.findViewById(R.id.nameT)).getText().toString());

        video.findViewById(R.id.v_play).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // Playback goes to the local streaming server on the port set above.
        assertTrue(play.getStringExtra("url"), play.getStringExtra("url").startsWith("http://127.0.0.1:" + port + "/"));
        assertEquals(StreamingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        video.findViewById(R.id.v_down).performClick();
        Intent down = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), down.getComponent().getClassName());
        // The download is keyed by the handle of the film node now held in app.getH().
        assertEquals(app.getH().getHandle(), down.getLongExtra(DownloadService.EXTRA_HASH, -1));
    }

    /** Destroyed (rotation) while the ad checker polls: the checker stops with the screen. */
    @Test
    public void destroyedSplashStopsAdChecker() {
        for (int i = 0; i < 4; i++) app.setContarplays();
        ActivityController<Splash1> splash = Robolectric.buildActivity(Splash1.class).setup();
        TestSupport.idle(3500);
        splash.pause().stop().destroy();
        // Destroying the screen must remove the pending mChecker callback, or it would keep
        // polling after the screen is gone.
        assertFalse(((Handler) ReflectionHelpers.getField(splash.get(), "mHandler")).hasCallbacks(splash.get().mChecker));
    }

    @Test
    public void catalogueFilmWithUrlPlaysDownloadsAndTogglesFavourite() {
        // An id and a URL with setServpeli(true) send Splash1 to PelisVideo instead of
        // ActivityVideo.
        db.putString("premium", "codigo-de-prueba"); // premium: no ads, the screen opens after a second
        String url = "http://127.0.0.1:8/peli.mp4";
        app.setID_TMD("14160");
        app.setURL_PELICULA(url);
        app.setServpeli(true);
        Splash1 splash = Robolectric.buildActivity(Splash1.class).setup().get();
        TestSupport.idle(1000);
        PelisVideo video = next(splash, PelisVideo.class);

        video.findViewById(R.id.v_play).performClick();
        assertEquals(url, shadowOf(video).getNextStartedActivity().getStringExtra("url"));
        video.findViewById(R.id.v_down).performClick();
        Intent down = shadowOf(app).getNextStartedService();
        assertEquals(DownloadServ.class.getName(), down.getComponent().getClassName());
        assertEquals(url, down.getStringExtra(DownloadServ.URL));
        // With no title passed in, the film is saved as "Película" plus ".mp4".
        assertEquals("Película.mp4", down.getStringExtra(DownloadServ.NAME));

        video.findViewById(R.id.v_fav).performClick();
        // The favourite follows the same entry format with flag 2: name, id, flag, type, URL.
        assertEquals("[Película_14160_2_pelicula_" + url + "]", db.getListString("FabList").toString());
        video.findViewById(R.id.v_fav).performClick();
        // A second click on the same film removes its entry, leaving the list empty.
        assertTrue(db.getListString("FabList").isEmpty());
    }

    @Test
    public void splashHandsEveryExtraToResume2() {
        db.putString("premium", "codigo-de-prueba");
        db.putString("last", "sesion-de-prueba");
        Intent i = new Intent(app, Splash1.class).putExtra("nameO", "Up").putExtra("name", "Up (2009)")
                .putExtra("rated", "7.9").putExtra("date", "2009-05-28").putExtra("info", "Sinopsis").putExtra("generos", "Animación");
        Splash1 splash = Robolectric.buildActivity(Splash1.class, i).setup().get();
        TestSupport.idle(1000);
        ActivityVideo video = next(splash, ActivityVideo.class);
        assertEquals("Up", video.getTitle().toString());
        // texts lists the title, rating, date, genres and synopsis in that order, each from its
        // own extra.
        assertEquals("Up (2009)\n7.9\n2009-05-28\nGeneros: Animación\nSinopsis", TestSupport.texts(video.findViewById(R.id.video_frame)).trim());
    }

    @Test
    public void loginTask2WithoutSessionGoesHomeAndWithSessionFindsTheSearchedFilm() throws Exception {
        // No stored session: the screen starts MainActivity and finishes.
        ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        Intent home = shadowOf(video).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(video.isFinishing());

        db.putString("last", "sesion-de-prueba");
        // The search fields make ActivityVideo look up film 14160 in the cloud tree.
        app.setGSearch(app.getLast());
        app.setGoSearch(true);
        app.setIdSearch(14160);
        app.setId(14160, "Up");
        ActivityVideo found = Robolectric.buildActivity(ActivityVideo.class).setup().get();
        // v_play is enabled only once the film node has been found.
        TestSupport.idleUntil(10000, () -> found.findViewById(R.id.v_play).isEnabled());
        assertEquals("Up animacion id_14160.mp4", app.getH().getName());
        assertFalse(found.isFinishing());
        // On this path the favourite button is hidden.
        assertEquals(android.view.View.GONE, found.findViewById(R.id.v_fav).getVisibility());
    }

    private static int indexOf(MainActivity main, String name) {
        // A linear search by exact name; it throws AssertionError if no node matches.
        for (int i = 0; i < main.nodes.size(); i++) if (main.nodes.get(i).getName().equals(name)) return i;
        throw new AssertionError(name + " not listed");
    }
}
