/*
 * Seeds the downloads history with four entries pointing at files in Download/CineAtHome. It then
 * drives the screen's row menu, player picker, clear button and storage permission request. The
 * history is saved with putListString under "DescargasList". Each entry holds a name, a marker and
 * a file path, and one entry uses an older "_" form. Rows are picked by position in the order
 * shown, which is the stored order reversed.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.nortevia.cineathome.utils.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The downloads history, its four actions, the player choice, clearing, the permission. */
@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    private TinyDB db;
    private App app;
    private File dir, up, old, notes;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.cleanState();
        // FileProvider keeps its roots in a static cache; each Robolectric test has another storage folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        app = (App) RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "Download/CineAtHome");
        dir.mkdirs();
        up = touch("Up.mp4");
        old = touch("Viejo.mkv");
        notes = touch("notas.txt");
        // Entries are stored oldest first. "Falta" points at a file that is never created, to
        // reach the missing-file case.
        db.putListString("DescargasList", new ArrayList<>(Arrays.asList("Viejo_" + old.getPath(),
                "Up_SEPARATOR_" + up.getPath(), "Notas_SEPARATOR_" + notes.getPath(),
                "Falta_SEPARATOR_" + dir + "/falta.mp4")));
    }

    private File touch(String name) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    private Descargas open(boolean granted) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Descargas d = Robolectric.buildActivity(Descargas.class).setup().get();
        // 600 ms of idle time lets the screen load the list before any row is tapped.
        TestSupport.idle(600);
        return d;
    }

    /** Taps a row, then the action, then (for Abrir) the player. */
    private static void tap(Descargas d, int row, int... choices) {
        ListView list = d.findViewById(R.id.list_nodes2);
        // Each choice index is clicked in the dialog that the previous click left open.
        list.performItemClick(null, row, 0);
        TestSupport.idle(10);
        for (int choice : choices) {
            ((AlertDialog) TestSupport.dialog()).getListView().performItemClick(null, choice, 0);
            TestSupport.idle(10);
        }
    }

    @Test
    public void listsNewestFirstAndOpensWithVlc() {
        Descargas d = open(true);
        // Row 2 is Up and row 3 is the old-format Viejo entry.
        assertEquals("Falta\nNotas\nUp\nViejo\n", TestSupport.texts(d.findViewById(R.id.list_nodes2)));
        tap(d, 2);
        assertEquals("Up\nAbrir\nVer ubicación\nBorrar Archivo\nEliminar de la lista\n", TestSupport.texts(TestSupport.dialog()));
        tap(d, 2, 0);
        assertTrue(TestSupport.texts(TestSupport.dialog()).startsWith("Selecciona el reproductor\nVLC (Recomendado)"));
        tap(d, 2, 0, 0);
        Intent vlc = shadowOf(d).getNextStartedActivity();
        assertEquals("org.videolan.vlc", vlc.getComponent().getPackageName());
        // The first player choice gets an intent with an explicit component, the "video/mp4" type
        // for an .mp4 file, and the entry name as the title extra.
        assertEquals("video/mp4", vlc.getType());
        assertEquals("Up", vlc.getStringExtra("title"));
    }

    @Test
    public void openGoesToMxOrTheChooserAndFailsForOtherFiles() {
        Descargas d = open(true);
        // The second player gets an intent limited to one package, with data ending in the file
        // name. The third choice wraps the intent in the system chooser.
        tap(d, 3, 0, 1); // the old "_/" entry, with MX
        Intent mx = shadowOf(d).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.pro", mx.getPackage());
        assertTrue(mx.getData().toString(), mx.getData().toString().endsWith("Viejo.mkv"));
        tap(d, 2, 0, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
        tap(d, 1, 0, 2);
        // A text file is refused before any intent starts. A missing file also loses its entry,
        // which leaves three.
        assertTrue(TestSupport.shows(d, "Error, el archivo no es un vídeo!"));
        assertNull(shadowOf(d).getNextStartedActivity());
        tap(d, 0, 0, 2); // the missing file: its entry goes
        assertTrue(TestSupport.shows(d, "Error,! no se ha podido abrir"));
        assertEquals(3, db.getListString("DescargasList").size());
        assertFalse(db.getListString("DescargasList").toString().contains("Falta"));
    }

    @Test
    public void locationDeleteRemoveAndClear() {
        Descargas d = open(true);
        tap(d, 2, 1);
        assertTrue(TestSupport.shows(d, "Ubicación: " + up.getPath()));
        // Borrar Archivo removes both the file and its entry, and the view shrinks to three rows.
        tap(d, 2, 2); // Borrar Archivo: file and entry
        assertFalse(up.exists());
        assertTrue(TestSupport.shows(d, "Archivo borrado!"));
        assertFalse(db.getListString("DescargasList").toString().contains("Up.mp4"));
        ListView list = d.findViewById(R.id.list_nodes2);
        assertEquals(3, list.getCount());
        // Rows run newest first, so stored index n is row 2 - n among three rows. After Up's
        // removal the list is Viejo, Notas, Falta, so notas is 1 and row 1 is tapped.
        int notas = db.getListString("DescargasList").indexOf("Notas_SEPARATOR_" + notes.getPath());
        tap(d, 2 - notas, 3); // Eliminar de la lista: the entry only
        assertTrue(notes.exists());
        assertEquals(2, db.getListString("DescargasList").size());
        assertFalse(db.getListString("DescargasList").toString().contains("Notas"));

        // Clearing asks for confirmation, then empties the stored list and the view but leaves the
        // files on disk.
        FavoritosTest.button(d, "Limpiar lista").performClick();
        AlertDialog dialog = (AlertDialog) TestSupport.dialog();
        assertTrue(TestSupport.texts(dialog).startsWith("Limpiar Lista\n¿Quieres eliminar todas las descargas?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(10);
        assertTrue(db.getListString("DescargasList").isEmpty());
        assertEquals(0, list.getCount());
        assertTrue(old.exists());
    }

    @Test
    public void refusingTheStoragePermissionClosesTheApp() {
        Descargas d = open(false);
        // Without the grant, the screen requests write storage. The denied result closes the
        // screen only after a delay: it is not finishing at once, but it is after 500 ms.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
        d.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(d.isFinishing());
        TestSupport.idle(500);
        assertTrue(d.isFinishing());
    }
}
