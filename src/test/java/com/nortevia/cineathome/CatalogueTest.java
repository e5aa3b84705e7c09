/*
 * Builds the film catalogue screen and lets its load fail on both addresses. It then checks what
 * stays usable: the error dialog, the grid or list chosen by the "vista" setting, and the menu
 * filters. Since no data arrives, the filter test puts four records into the screen's search list
 * itself. Each record is joined by "_SPLIT_", with the title second and the genres fourth.
 */
package com.nortevia.cineathome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.nortevia.cineathome.Adapters.PelisListArray;
import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The film catalogue, whose hidden address cannot be read here. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private static final String ERROR = "Error al obtener datos del servidor";

    private static String title() {
        // Dialog texts come joined by newlines with the title first, so the first line is the
        // title.
        return TestSupport.texts(TestSupport.dialog()).split("\n")[0];
    }

    private static PeliculasServNew openUntilError() throws InterruptedException {
        PeliculasServNew screen = Robolectric.buildActivity(PeliculasServNew.class).setup().get();
        // Polls for up to 10000 ms until a dialog appears, which here is the error shown after
        // both addresses failed.
        TestSupport.idleUntil(10000, () -> TestSupport.dialog() != null);
        return screen;
    }

    /** Spinner, first address, retry with the second, error dialog; Entendido closes the screen. */
    @Test
    public void retriesThenShowsError() throws InterruptedException {
        TestSupport.cleanState();
        PeliculasServNew screen = Robolectric.buildActivity(PeliculasServNew.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_nodes).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list_nodes2).getVisibility());
        TestSupport.idleUntil(10000, () -> TestSupport.dialog() != null);
        assertTrue(screen.PList.startsWith("uXLAlbDX")); // the second (retry) address
        assertEquals(ERROR, title());
        // The spinner stays visible behind the error. Entendido closes the screen once the main
        // looper has run.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listViewBySetting() throws InterruptedException {
        // Written straight into the "PREFERENCES" store with commit(), so the false value is saved
        // before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", 0).edit().putBoolean("vista", false).commit();
        PeliculasServNew screen = openUntilError();
        assertEquals(View.GONE, screen.findViewById(R.id.list_nodes).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_nodes2).getVisibility());
        assertEquals(ERROR, title());
    }

    /** Search (with its notice), year and category pickers filter the list the screen holds; back to MainActivity. */
    @Test
    public void menuFiltersList() throws InterruptedException {
        TinyDB db = TestSupport.cleanState();
        PeliculasServNew screen = openUntilError();
        screen.PelisListSearch.addAll(Arrays.asList(
                "_SPLIT_Noche 2018_SPLIT_x_SPLIT_Drama",
                "_SPLIT_Dragón_SPLIT_x_SPLIT_Animacion, Aventura",
                "_SPLIT_Otra 2005_SPLIT_x_SPLIT_Terror",
                "_SPLIT_Sin 2018_SPLIT_x_SPLIT_")); // empty genre
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        TestSupport.idle(0);

        MenuItem search = toolbar.getMenu().findItem(R.id.buscar2);
        search.expandActionView();
        TestSupport.idle(0);
        // The first expansion of search shows the "Comodines" notice. Its negative button stores
        // "nomas" as true, and the second expansion then shows no dialog.
        assertEquals("Comodines", title());
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(0);
        assertTrue(db.getBoolean("nomas", false));
        screen.mSearchView.setQuery("noche", false);
        TestSupport.idle(100);
        GridView grid = screen.findViewById(R.id.list_nodes);
        assertTrue(grid.getAdapter() instanceof PelisListArray);
        // "noche" finds "Noche 2018" only, so the match ignores case. The grid's adapter becomes
        // PelisListArray, with the title and genre in each row.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Noche 2018\nDrama\n", TestSupport.texts(grid));
        search.collapseActionView();
        // Closing search restores all four records in PelisList.
        assertEquals(4, screen.PelisList.size());
        search.expandActionView(); // "No mostrar más." holds
        TestSupport.idle(0);
        assertEquals(null, TestSupport.dialog());
        search.collapseActionView();

        pick(toolbar, 0, "Año", 1); // Por Año, 2018
        // Choice 1 of the year picker keeps both records whose title holds that year, in their
        // original order, including the one with an empty genre.
        assertEquals(Arrays.asList("_SPLIT_Noche 2018_SPLIT_x_SPLIT_Drama", "_SPLIT_Sin 2018_SPLIT_x_SPLIT_"), screen.PelisList);
        pick(toolbar, 1, "Categorías", 0); // Por Categorías, Animacion
        // The category filter starts again from the full list rather than the year result, which
        // is why "Dragón", with no year, is found.
        assertEquals(Arrays.asList("_SPLIT_Dragón_SPLIT_x_SPLIT_Animacion, Aventura"), screen.PelisList);

        screen.onBackPressed();
        // Back starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private static void pick(Toolbar toolbar, int kind, String picker, int choice) {
        // Both filters come from the same "categoria" menu item. A "Selecciona" dialog picks the
        // kind, then a second dialog titled for that kind picks the value.
        toolbar.getMenu().performIdentifierAction(R.id.categoria, 0);
        TestSupport.idle(0);
        assertEquals("Selecciona", title());
        choose(kind);
        assertEquals(picker, title());
        choose(choice);
    }

    private static void choose(int item) {
        Dialog dialog = TestSupport.dialog();
        ListView items = ((AlertDialog) dialog).getListView();
        // The click passes a row view built by the adapter for that position, with the position
        // also used as the id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        TestSupport.idle(0);
    }
}
