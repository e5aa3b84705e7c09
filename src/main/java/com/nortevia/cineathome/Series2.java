/*
 * Hosts the three series fragments in R.id.series_frame and keeps exactly one of them visible.
 * onCreate looks up fragments restored by tag and calls start only when there is no Temps. start
 * makes sure the cloud nodes are loaded, resolves the series folder (by search when asked), stores
 * its node with app.setH and adds a new Temps. When the root node is missing, start calls reconect
 * instead, and its login callback reaches the live screen through the static current field to call
 * start again.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

/**
 * Series screen: Temps (seasons and episodes), Resume (info) and Coments, one shown at a time and
 * switched from the options menu. The series folder is app.getSavehandle(); a search coming from
 * Favoritos (app.isGoSearch()) finds the folder tagged "id_" + app.getIdSearch() first.
 */
public class Series2 extends AppCompatActivity {
    /**
     * Only permission results carrying this request code are forwarded to Temps.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;

    /**
     * The screen on display. reconect() may run on an instance that was never attached (Temps
     * calls it on a new Series2), so the login result is handed to this one.
     */
    static Series2 current;

    App app;
    MegaApiAndroid megaApi;
    Temps temps;
    Resume resume;
    Coments coments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series2);
        app = (App) getApplication();
        megaApi = app.getMegaApi();
        // Set before start runs, so a reconect begun from here already finds this instance.
        current = this;

        FragmentManager fm = getSupportFragmentManager();
        temps = (Temps) fm.findFragmentByTag("temps");
        resume = (Resume) fm.findFragmentByTag("resume");
        coments = (Coments) fm.findFragmentByTag("coments");

        if (app.getname() != null) {
            setTitle(app.getname());
        }
        // After recreation the FragmentManager restores the fragments, so start is skipped and no
        // second Temps is added.
        if (temps == null) {
            start();
        }
    }

    /**
     * Shows the episodes once the cloud is ready; without a root node it logs in again first.
     */
    void start() {
        if (megaApi.getRootNode() == null) {
            reconect();
            return;
        }
        if (app.isGoSearch()) {
            // Searches the whole drive from the root, matching folders only, with the numeric id
            // turned into text.
            MegaNode serie = MainActivity.findById(megaApi, megaApi.getRootNode(), String.valueOf(app.getIdSearch()), true);
            // The flag is cleared before the result is checked, so a failed search is not
            // repeated. Since start calls reconect before reaching this line, reconect still sees
            // the flag and logs in with app.getGSearch().
            app.setGoSearch(false);
            if (serie == null) {
                app.toast("No se encontró la serie.");
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
            app.setSavehandle(serie.getHandle());
        }
        // Coments reads the series' path (tv or movie page) from app.getH().
        app.setH(megaApi.getNodeByHandle(app.getSavehandle()));
        if (temps != null) {
            // A login again gives a fresh episode list.
            getSupportFragmentManager().beginTransaction().remove(temps).commitNow();
        }
        temps = new Temps();
        show(temps, "temps");
    }

    private void show(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each fragment is added once and then only hidden or shown, so Resume and Coments keep
        // their state while the user switches between them.
        if (!fragment.isAdded()) {
            ft.add(R.id.series_frame, fragment, tag);
        }
        for (Fragment other : new Fragment[]{temps, resume, coments}) {
            if (other != null && other != fragment && other.isAdded()) {
                ft.hide(other);
            }
        }
        ft.show(fragment);
        // commitNow applies the transaction before returning, so isAdded is already true on the
        // next call to show.
        ft.commitNow();
    }

    /**
     * Logs in again with the stored session and fetches the nodes; then the screen on display
     * shows the episodes again, or MainActivity opens when that fails. Needs no attached context.
     */
    public void reconect() {
        // Uses App and its megaApi rather than this instance's fields, because those are set only
        // in onCreate and stay null on a Series2 created with new.
        final App app = App.getInstance();
        final MegaApiAndroid megaApi = app.getMegaApi();
        app.setLoggingIn(true);
        // Any existing session is dropped locally first, so fastLogin starts from a logged-out
        // state.
        if (megaApi.isLoggedIn() >= 1) {
            megaApi.localLogout();
        }
        String session = app.isGoSearch() ? app.getGSearch() : app.getLast();
        megaApi.fastLogin(session, new MegaRequestListenerInterface() {
            @Override
            public void onRequestStart(MegaApiJava api, MegaRequest request) {
            }

            @Override
            public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
            }

            @Override
            public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
                if (request.getType() == MegaRequest.TYPE_LOGIN && e.getErrorCode() == MegaError.API_OK) {
                    // The same listener is passed to fetchNodes, so its completion comes back into
                    // this method as TYPE_FETCH_NODES.
                    megaApi.fetchNodes(this);
                    return;
                }
                // Every path from here on ends the login: either the fetch finished, or the login
                // or the fetch failed.
                app.setLoggingIn(false);
                Series2 screen = current;
                // With no live screen the result is dropped; the loggingIn flag has already been
                // cleared above.
                if (screen == null || screen.isFinishing()) {
                    return;
                }
                if (request.getType() == MegaRequest.TYPE_FETCH_NODES && e.getErrorCode() == MegaError.API_OK) {
                    screen.start();
                } else {
                    app.toast("Error con el servidor, inténtalo nuevamente.");
                    Intent intent = new Intent(screen, MainActivity.class);
                    // CLEAR_TOP closes the activities above an existing MainActivity in the task
                    // instead of stacking a new one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    screen.startActivity(intent);
                    screen.finish();
                }
            }

            @Override
            public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.series2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.m_capitulos:
                // Before start has added Temps, this item does nothing.
                if (temps != null) {
                    show(temps, "temps");
                }
                return true;
            case R.id.m_info:
                // Resume and Coments are created the first time they are requested.
                if (resume == null) {
                    resume = new Resume();
                }
                show(resume, "resume");
                return true;
            case R.id.m_comentarios:
                if (coments == null) {
                    coments = new Coments();
                }
                show(coments, "coments");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (temps != null) {
            // Temps.onback decides what Back does; the default Back applies only while there is no
            // Temps.
            temps.onback();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted first permission reaches Temps, and a denial is ignored here.
        if (requestCode == MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && temps != null) {
            temps.permission_check();
        }
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points here, so a screen destroyed after a
        // newer one started leaves the newer one in place.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
