/*
 * Browses the cloud drive as a grid of nodes. onCreate sends users without the stored login flag
 * to Login, forwards cancel requests from service notifications, and then either starts LoginTask
 * or calls Refresh. Refresh, onItemClick and onBackPressed share the current folder handle and the
 * saved scroll position kept in App, so that leaving for another screen and coming back restores
 * both. Plain folders are opened in place, folders tagged "id_" open Series2 and video files open
 * Splash1, and this activity finishes in both of those cases. The static helpers idOf, idNumber,
 * titleOf and findById parse the "id_" tag from node names, and Series2 uses them too.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nortevia.cineathome.Adapters.BrowserListAdapter;
import com.nortevia.cineathome.Services.DownloadServ;
import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.MimeTypeList;
import com.nortevia.cineathome.utils.TinyDB;

import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

/**
 * Cloud browser. Users without the "login" flag go to Login first. Without a root node the login
 * runs through LoginTask, which calls Refresh() when the nodes are fetched. The folder shown is
 * app.getcarpeta() (-1 = root).
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    App app;
    TinyDB db;
    MegaApiAndroid megaApi;
    GridView list;
    BrowserListAdapter adapter;
    /**
     * The children shown by the grid, in the adapter's order. onItemClick indexes this list by the
     * tapped position, so it is replaced in the same step as the adapter's list.
     */
    ArrayList<MegaNode> nodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        db = new TinyDB(this);

        // Entry gate: without the login flag the user answers Login first.
        if (!db.getBoolean("login", false)) {
            startActivity(new Intent(this, Login.class));
            // Because of the return, onCreate stops before setContentView, so list, megaApi and
            // adapter stay null on this instance.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        list = findViewById(R.id.grid_nodes);
        list.setOnItemClickListener(this);
        megaApi = app.getMegaApi();

        // Extras sent by the notifications of the streaming and the direct download services.
        Intent intent = getIntent();
        // Both extras may be set on the same intent. Each one only sends ACTION_CANCEL to its
        // service and shows a toast, and the browser still loads afterwards.
        if (intent.getBooleanExtra("CLOSESTREAMING", false)) {
            Intent service = new Intent(this, StreamingService.class);
            service.setAction(StreamingService.ACTION_CANCEL);
            startService(service);
            Toast.makeText(this, "Streaming cerrado.", Toast.LENGTH_SHORT).show();
        }
        if (intent.getBooleanExtra("CANCELD", false)) {
            Intent service = new Intent(this, DownloadServ.class);
            service.setAction(DownloadServ.ACTION_CANCEL);
            startService(service);
            Toast.makeText(this, "Descarga cancelada.", Toast.LENGTH_SHORT).show();
        }

        // A null root node means the nodes are not fetched yet. LoginTask is given app.getLast()
        // and calls Refresh itself, so Refresh is not called here in that case.
        if (megaApi.getRootNode() == null) {
            new LoginTask(this, app.getLast());
        } else {
            Refresh();
        }
    }

    /**
     * Shows the children of the current folder; a folder that is gone falls back to the root.
     */
    public void Refresh() {
        MegaNode parent = null;
        if (app.getcarpeta() != -1) {
            // getNodeByHandle may return null for a stored handle, and the check below handles
            // that.
            parent = megaApi.getNodeByHandle(app.getcarpeta());
        }
        if (parent == null) {
            app.setcarpeta(-1);
            parent = megaApi.getRootNode();
        }
        // The root is still null when nothing is fetched, and the grid then keeps what it already
        // showed.
        if (parent == null) {
            return;
        }
        nodes = megaApi.getChildren(parent);
        // The adapter is created once and afterwards only gets the new list, so the GridView keeps
        // one adapter across folders.
        if (adapter == null) {
            adapter = new BrowserListAdapter(this, nodes, megaApi);
            list.setAdapter(adapter);
        } else {
            adapter.setNodes(nodes);
        }
        if (getSupportActionBar() != null) {
            // This reads getcarpeta after the possible reset above, so a fallback to the root
            // shows "CineAtHome" and not a folder name.
            getSupportActionBar().setTitle(app.getcarpeta() == -1 ? "CineAtHome" : parent.getName());
        }
        // A nonzero position is the one onItemClick saved before leaving for a series or a film.
        // It is used once and then reset to 0, so later folder changes start at the top.
        if (app.getposition() != 0) {
            list.setSelection(app.getposition());
            app.setposition(0);
        } else {
            list.setSelection(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap that comes before Refresh has filled nodes, or one whose position is past
        // the current list.
        if (nodes == null || position >= nodes.size()) {
            return;
        }
        MegaNode node = nodes.get(position);
        String name = node.getName();
        // Only folders and video files react to a tap. Any other file type falls through both
        // branches and does nothing.
        if (node.isFolder()) {
            if (name.contains("id_")) {
                // A folder tagged with an id is a series.
                app.setposition(list.getFirstVisiblePosition());
                app.setSavehandle(node.getHandle());
                // idNumber gives 0 when the tag has no number in it.
                app.setId(idNumber(name), titleOf(name));
                startActivity(new Intent(this, Series2.class));
                finish();
            } else {
                app.setcarpeta(node.getHandle());
                Refresh();
            }
        } else if (MimeTypeList.typeForName(name).isVideo()) {
            // A video file is a film: its screen reads the cloud file from app.getH().
            app.setposition(list.getFirstVisiblePosition());
            app.setH(node);
            app.setId(idNumber(name), titleOf(name));
            // These film fields are cleared so that nothing set for an earlier film is read for
            // this one.
            app.setID_TMD(null);
            app.setID_PELICULA(null);
            app.setURL_PELICULA(null);
            app.setServpeli(false);
            Intent i = new Intent(this, Splash1.class);
            i.putExtra("nameO", titleOf(name));
            i.putExtra("name", titleOf(name));
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder; at the root it leaves.
        if (megaApi != null && app.getcarpeta() != -1) {
            MegaNode node = megaApi.getNodeByHandle(app.getcarpeta());
            MegaNode parent = node != null ? megaApi.getParentNode(node) : null;
            MegaNode root = megaApi.getRootNode();
            // No parent, or a parent equal to the root, maps to the -1 sentinel. Refresh then
            // titles the screen as the root instead of using the root node's name.
            if (parent == null || (root != null && parent.getHandle() == root.getHandle())) {
                app.setcarpeta(-1);
            } else {
                app.setcarpeta(parent.getHandle());
            }
            Refresh();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A menu item not in the switch leaves go null and falls through to the default handling.
        Class<?> go = null;
        switch (item.getItemId()) {
            case R.id.m_peliculas:
                go = PeliculasServNew.class;
                break;
            case R.id.m_favoritos:
                go = Favoritos.class;
                break;
            case R.id.m_descargas:
                go = Descargas.class;
                break;
            case R.id.m_ajustes:
                go = SettingsActivity.class;
                break;
            case R.id.m_pro:
                go = free.class;
                break;
        }
        if (go != null) {
            // The other screens come back here through a new MainActivity.
            startActivity(new Intent(this, go));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The text after "id_" up to the extension: "Avatar id_19995.mkv" gives "19995".
     */
    static String idOf(String name) {
        if (name == null || !name.contains("id_")) {
            return null;
        }
        // The split keeps the text after the first "id_": "Show id_12 id_34" gives "12 ", which
        // trim turns into "12".
        String id = name.split("id_")[1];
        if (id.contains(".")) {
            // Cuts at the first dot after the tag, so "X id_12.part1.mkv" gives "12".
            id = id.substring(0, id.indexOf('.'));
        }
        return id.trim();
    }

    static int idNumber(String name) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-digits, so
            // both an untagged name and "id_abc" give 0.
            return Integer.parseInt(idOf(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The name without its "id_" tag and extension: "Avatar id_19995.mkv" gives "Avatar".
     */
    static String titleOf(String name) {
        String title = name;
        if (title.contains("id_")) {
            // Keeps everything before the first "id_", so "Lost id_4546" gives "Lost". Without a
            // tag only the last extension is cut, so "My.Film.mkv" gives "My.Film".
            title = title.split("id_")[0];
        } else if (title.contains(".")) {
            title = title.substring(0, title.lastIndexOf('.'));
        }
        return title.trim();
    }

    /**
     * Walks the drive below parent for the first folder (or video file) tagged "id_" + id.
     */
    static MegaNode findById(MegaApiAndroid megaApi, MegaNode parent, String id, boolean folder) {
        if (parent == null || id == null) {
            return null;
        }
        // getChildren is called once for every folder visited, so a deep drive costs one call per
        // level and per folder.
        ArrayList<MegaNode> children = megaApi.getChildren(parent);
        if (children == null) {
            return null;
        }
        // Direct children are checked first, so a match at this level wins over a deeper one.
        // After that, subfolders are searched depth-first in list order.
        for (MegaNode child : children) {
            if (id.equals(idOf(child.getName()))
                    && (folder ? child.isFolder() : MimeTypeList.typeForName(child.getName()).isVideo())) {
                return child;
            }
        }
        for (MegaNode child : children) {
            if (child.isFolder()) {
                MegaNode found = findById(megaApi, child, id, folder);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
