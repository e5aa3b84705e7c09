/*
 * Drives the Favoritos screen from a FabList seeded in TinyDB. Entries are strings joined by
 * underscores: name, id, flag, type, and for films with a URL the URL as well. The grid shows them
 * newest first. A click chooses by the entry: a series opens Series2, a film with flag 1 shows an
 * error toast, and a film with flag 2 goes through Splash1 to ActivityVideo on its URL. The clear
 * button asks before emptying the list and shows nothing once the list is empty.
 */
package com.nortevia.cineathome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The favourites grid, opening a series or a film, clearing the list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {

    /**
     * Appended to the third entry; the test only checks that it reaches the player intent.
     */
    private static final String URL = "http://127.0.0.1:8/up.mp4";
    private TinyDB db;
    private App app;
    private Favoritos fav;
    private GridView grid;

    @Before
    public void setUp() {
        db = TestSupport.cleanState();
        app = (App) RuntimeEnvironment.getApplication();
        db.putBoolean("login", true);
        db.putString("last", "sesion-de-prueba");
        // Example: "Up_14160_2_pelicula_" + URL gives the name Up, the id 14160, flag 2, the type
        // pelicula and a URL.
        db.putListString("FabList", new ArrayList<>(Arrays.asList(
                "Dark_70523_1_serie", "Akira_149_1_pelicula", "Up_14160_2_pelicula_" + URL)));
        fav = Robolectric.buildActivity(Favoritos.class).setup().get();
        grid = fav.findViewById(R.id.list_nodes);
    }

    @Test
    public void listsNewestFirstAndOpensASeries() throws Exception {
        TestSupport.idle(100);
        assertEquals(3, grid.getCount());
        // Newest first: the last list entry, Up, comes first and the first entry, Dark, comes
        // last.
        assertEquals("Up\nAkira\nDark\n", TestSupport.texts(grid));
        long before = BrowseTest.dispatchers(); // the poster lookups share the app's queue
        for (int i = 0; i < 3; i++) grid.getAdapter().getView(i, null, grid);
        // Three getView calls may add at most four dispatchers, which shows that the poster
        // lookups share one queue.
        assertTrue(BrowseTest.dispatchers() - before <= 4);
        // Position 2 is Dark, the series.
        grid.performItemClick(null, 2, 0);
        Series2 series = FilmTest.next(fav, Series2.class);
        // The series screen looks up its node by the id and stores the handle; the wait ends once
        // that handle is set.
        TestSupport.idleUntil(10000, () -> app.getSavehandle() != 0);
        assertEquals("Dark id_70523", app.getMegaApi().getNodeByHandle(app.getSavehandle()).getName());
        assertFalse(series.isFinishing());
    }

    @Test
    public void filmFlagsOpenTheFilmOrGiveAnError() {
        db.putString("premium", "codigo-de-prueba");
        // Position 1 is Akira, with flag 1: only a toast is shown and no activity is started.
        grid.performItemClick(null, 1, 0); // flag 1
        assertEquals("Error :-/", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fav).getNextStartedActivity());

        grid.performItemClick(null, 0, 0); // flag 2: Splash1, then the film screen on its URL
        Splash1 splash = FilmTest.next(fav, Splash1.class);
        TestSupport.idle(1000);
        ActivityVideo video = FilmTest.next(splash, ActivityVideo.class);
        assertEquals("Up", video.getTitle().toString());
        video.findViewById(R.id.v_play).performClick();
        assertEquals(URL, shadowOf(video).getNextStartedActivity().getStringExtra("url"));
        // The toggle finds the stored entry equal to this film's entry and removes it; the other
        // two stay in their order.
        video.findViewById(R.id.v_fav).performClick(); // the same entry: removed
        assertEquals("[Dark_70523_1_serie, Akira_149_1_pelicula]", db.getListString("FabList").toString());
    }

    @Test
    public void clearAsksAndEmptiesThenDoesNothingAndBackGoesHome() {
        View clear = button(fav, "Limpiar lista");
        clear.performClick();
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        assertTrue(TestSupport.texts(dialog).startsWith("Limpiar Lista\n¿Quieres eliminar todos los favoritos?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(db.getListString("FabList").isEmpty());
        assertEquals(0, grid.getCount());

        // The list is now empty, so the click shows no dialog.
        clear.performClick();
        assertNull(TestSupport.dialog());
        fav.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(fav).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fav.isFinishing());
    }

    static View button(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Gives the first view whose text contains `text`; it throws IndexOutOfBoundsException if
        // there is none.
        return found.get(0);
    }
}
