/*
 * Shows one film and lets the user play it, download it or mark it as a favourite, reading the
 * chosen film from the shared App state that the list screens fill in. onCreate settles the title
 * and the fragment, then takes one of two paths. A direct URL enables the buttons at once. A cloud
 * film keeps them off until reconect finds its node, either right away or after LoginTask2 signs
 * in again. play, download and favorito all depend on urlPelicula and node, which only onCreate
 * and reconect set.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortevia.cineathome.Player.ExoPlayerActivity;
import com.nortevia.cineathome.Services.DownloadServ;
import com.nortevia.cineathome.Services.DownloadService;
import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.TinyDB;

import java.io.File;
import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

/**
 * Film screen: Resume2 with the film's info, plus play and download. A film with
 * app.getURL_PELICULA() plays that URL, downloads it with DownloadServ and has a favourite toggle;
 * any other film is the cloud file app.getH(), streamed through the local HTTP server and
 * downloaded with DownloadService.
 */
public class ActivityVideo extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the storage prompt; onRequestPermissionsResult resumes the download only
     * for this code.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;

    App app;
    TinyDB db;
    MegaApiAndroid megaApi;
    Button play, down, fav;
    String urlPelicula;
    String name;
    MegaNode node;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // App holds the film chosen on the previous screen, so it must be read before anything
        // else uses it.
        app = (App) getApplication();
        db = new TinyDB(this);
        megaApi = app.getMegaApi();

        play = findViewById(R.id.v_play);
        down = findViewById(R.id.v_down);
        fav = findViewById(R.id.v_fav);
        play.setOnClickListener(this);
        down.setOnClickListener(this);
        fav.setOnClickListener(this);

        name = getIntent().getStringExtra("name");
        // Films of the catalogue and of the favourites carry their TMDB id here.
        String id = app.getID_TMD() != null ? app.getID_TMD() : app.getID_PELICULA();
        if (id != null) {
            try {
                int idNum = Integer.parseInt(id);
                // Reuses App's stored name only when the id matches the film already in App; for
                // example id "603" with App id 603 and name "Matrix" gives "Matrix" when no extra
                // was passed.
                if (name == null && idNum == app.getId()) {
                    name = app.getname();
                }
                if (name == null) {
                    name = "Película";
                }
                // The parsed id and name are written back to App so the fragment and favorito read
                // the same film.
                app.setId(idNum, name);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (name == null) {
            name = app.getname();
        }
        if (name != null) {
            setTitle(name);
        }

        // On a restore the fragment manager re-creates Resume2 itself; adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_frame, new Resume2(), "resume2")
                    .commit();
        }

        // A search from the favourites is always a cloud file.
        urlPelicula = app.isGoSearch() ? null : app.getURL_PELICULA();
        // Play and download stay off for a cloud film until reconect finds its node; the favourite
        // button shows only for a URL film.
        enable(urlPelicula != null);
        if (urlPelicula == null) {
            // A null root node means the cloud session is not loaded, so LoginTask2 signs in with
            // the stored session and later calls reconect.
            if (megaApi.getRootNode() == null) {
                new LoginTask2(this, app.getLast());
            } else {
                reconect();
            }
        }
    }

    /**
     * Enabling affects play and download only; fav visibility follows urlPelicula, whatever on is.
     */
    private void enable(boolean on) {
        play.setEnabled(on);
        down.setEnabled(on);
        fav.setVisibility(urlPelicula != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once the cloud is ready (by LoginTask2 after a login again): finds the film and
     * enables its actions.
     */
    public void reconect() {
        // Clears any earlier node so a failed lookup cannot leave a stale film enabled.
        node = null;
        String id = null;
        // onCreate has already read goSearch to pick the cloud path; it is cleared here so a later
        // reconect falls back to ID_PELICULA or H.
        if (app.isGoSearch()) {
            id = String.valueOf(app.getIdSearch());
            app.setGoSearch(false);
        } else if (app.getID_PELICULA() != null) {
            id = app.getID_PELICULA();
        }
        if (id != null) {
            node = MainActivity.findById(megaApi, megaApi.getRootNode(), id, false);
            if (node != null) {
                // Stores the found node in App so the next reconect can find it again by handle.
                app.setH(node);
            }
        } else if (app.getH() != null) {
            // Looks the node up again by handle so the copy comes from the current session rather
            // than an older one.
            node = megaApi.getNodeByHandle(app.getH().getHandle());
        }
        if (node == null) {
            Toast.makeText(this, "No se encontró el video.", Toast.LENGTH_LONG).show();
            enable(false);
            return;
        }
        if (name == null) {
            // A film opened without any name gets its title from the cloud file name through
            // MainActivity.titleOf.
            name = MainActivity.titleOf(node.getName());
            setTitle(name);
        }
        enable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_play:
                play();
                break;
            case R.id.v_down:
                // Writing to shared storage needs the permission; without it the request goes out
                // and download runs from the result callback.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                break;
            case R.id.v_fav:
                favorito();
                break;
        }
    }

    private void play() {
        // A URL film goes straight to the player; only cloud films need the local server.
        if (urlPelicula != null) {
            app.setContarplays();
            startActivity(ExoPlayerActivity.getStartIntent(this, urlPelicula));
            return;
        }
        if (node == null) {
            return;
        }
        // The fix setting switches the cloud API to HTTPS-only transfers before any link is made.
        if (app.fixOn()) {
            if (!megaApi.usingHttpsOnly())
                megaApi.useHttpsOnly(true);
        }
        // A zero result starts the server. getPuerto throws NumberFormatException for a stored
        // text that is not a number; for example "abc" starts the server on 4444 and saves 4444 as
        // the new port.
        if (megaApi.httpServerIsRunning() == 0) {
            try {
                megaApi.httpServerStart(false, app.getPuerto());
            } catch (NumberFormatException e) {
                megaApi.httpServerStart(false, 4444);
                app.setPuerto(4444);
            }
            megaApi.httpServerSetRestrictedMode(0);
        }
        // The link points at the local server, so it is null when the server could not serve this
        // node, and the toast suggests another port.
        String urlS = megaApi.httpServerGetLocalLink(node);
        if (urlS == null) {
            Toast.makeText(this, "No es posible obtener el URL del video, prueba cambiando el puerto en Ajustes > Puerto", Toast.LENGTH_LONG).show();
            return;
        }
        // The streaming service is started before the player opens, so it is running for the whole
        // playback.
        createservice();
        app.setContarplays();
        // Marks the cloud file as watched under its name; download writes "2" under the same key.
        db.putString(node.getName(), "1");
        startActivity(ExoPlayerActivity.getStartIntent(this, urlS));
    }

    private void createservice() {
        // Flags the playback as a film before the service starts, whether or not a new service is
        // launched.
        app.setSerie(false);
        // The App flag avoids starting a second StreamingService while one is running.
        if (!app.isStreamingservice()) {
            Intent service = new Intent(this, StreamingService.class);
            ContextCompat.startForegroundService(this, service);
        }
    }

    private void download() {
        // Uses the folder saved under "rutaD", or Download/CineAtHome on external storage; mkdirs
        // failing means it cannot be created, usually because permission is missing.
        String Dirpath = db.getString("rutaD", Environment.getExternalStorageDirectory() + "/Download/CineAtHome/");
        File dir = new File(Dirpath);
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(this, "No es posible descargar, asegurate de haber proporcionado permisos para la aplicación.", Toast.LENGTH_LONG).show();
            return;
        }
        app.setContarplays();
        if (urlPelicula != null) {
            // The extension comes from the URL; an empty or null result falls back to mp4, so
            // "Matrix" with no extension saves as "Matrix.mp4" and one ending in .mkv as
            // "Matrix.mkv".
            String ext = MimeTypeMap.getFileExtensionFromUrl(urlPelicula);
            String file = (name != null ? name : "Pelicula") + "." + (ext == null || ext.isEmpty() ? "mp4" : ext);
            Intent service = new Intent(this, DownloadServ.class);
            service.putExtra(DownloadServ.URL, urlPelicula);
            service.putExtra(DownloadServ.NAME, file);
            ContextCompat.startForegroundService(this, service);
        } else {
            if (node == null) {
                return;
            }
            // The cloud download goes by node handle and size; the URL extra is set to null
            // explicitly.
            db.putString(node.getName(), "2");
            Intent service = new Intent(this, DownloadService.class);
            service.putExtra(DownloadService.EXTRA_HASH, node.getHandle());
            service.putExtra(DownloadService.EXTRA_URL, (String) null);
            service.putExtra(DownloadService.EXTRA_SIZE, node.getSize());
            service.putExtra(DownloadService.EXTRA_PATH, Dirpath);
            ContextCompat.startForegroundService(this, service);
        }
        Toast.makeText(this, "Iniciando descarga, revisa la barra de notificación.", Toast.LENGTH_LONG).show();
    }

    /**
     * Toggles name_id_2_pelicula_url in "FabList".
     */
    private void favorito() {
        // Builds the key from App's name and id plus the URL, so the same film always gives the
        // same text, for example "Matrix_603_2_pelicula_" followed by the URL; contains/remove
        // then toggle that exact entry.
        String entry = app.getname() + "_" + app.getId() + "_" + "2" + "_" + "pelicula" + "_" + urlPelicula;
        ArrayList<String> newlist = db.getListString("FabList");
        if (newlist.contains(entry)) {
            newlist.remove(entry);
            Toast.makeText(this, "¡Borrado!", Toast.LENGTH_SHORT).show();
        } else {
            newlist.add(entry);
            Toast.makeText(this, "¡Guardado!", Toast.LENGTH_SHORT).show();
        }
        // The whole list is written back, whichever branch ran.
        db.putListString("FabList", newlist);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because only one permission was requested; a denial
        // does nothing.
        if (requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        }
    }

    @Override
    public void onBackPressed() {
        // Like the other screens, back returns through a new MainActivity.
        startActivity(new Intent(this, MainActivity.class));
        // Resets the playback length kept in App before leaving.
        app.setlongvideo(0);
        finish();
    }
}
