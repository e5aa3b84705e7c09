/*
 * Shows a catalogue of films downloaded as JSON and lets the user narrow it by typed text, by year
 * or by genre, then hands the chosen entry to Splash1. onCreate makes either the grid or the list
 * visible according to app.isVista() and starts the download, first installing the security
 * provider on KitKat and below. Each film becomes one string of four fields joined by "_SPLIT_",
 * and the strings are kept in two lists: PelisListSearch holds the full set and PelisList holds
 * what is shown. Every filter clears PelisList and refills it from PelisListSearch, and closing a
 * filter copies the full set back. The scroll position is saved in App when an entry is opened and
 * restored once the next download finishes.
 */
package com.nortevia.cineathome;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nortevia.cineathome.Adapters.PelisListArray;
import com.nortevia.cineathome.Adapters.PelisListArray2;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeliculasServNew extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    GridView list;
    ListView list2;
    /**
     * Entries currently shown, each "id_SPLIT_name_SPLIT_url-or-image_SPLIT_genre". Some handlers
     * replace it with a new ArrayList, so adapters only see the new object when setNodes is called
     * or a new adapter is built.
     */
    ArrayList<String> PelisList;
    /**
     * Full downloaded set. It is only appended to while parsing the response, and every filter
     * reads from it so that filters never compound.
     */
    ArrayList<String> PelisListSearch;
    SearchView mSearchView;
    TinyDB db;
    App app;
    PelisListArray adapter;
    PelisListArray2 adapter2;
    boolean update, prioridad;
    SharedPreferences settings;
    String VersionUpdate;
    private String Cambios;
    private RequestQueue requestQ;
    private JsonObjectRequest objectR;
    private int type;
    MenuItem mSearch;
    SpinKitView loading;
    private DatabaseReference DataBase, getdb;

    /**
     * Used to post checkversion. onDestroy removes everything posted to it.
     */
    private Handler mHandler;
    private int mInterval = 2000;

    boolean nodoble = false;
    boolean block = false;
    boolean check = false;

    private String urlCD;
    /**
     * PList is passed through Util.ds to form the request URL. The error listener swaps it once
     * for a second value, and that value also marks that the retry has already happened.
     */
    String PList, pp;
    String CheckMain2 = "Aev6c2Eka5lU7KSwN+4zWitVVoLVd7APc+tTa0tXxM5JnVZWBXgbIsFgqoiy36xm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new TinyDB(this);
        app = (App) getApplication();
        // Clears any film chosen on an earlier visit, so Splash1 only sees what onItemClick sets
        // on this visit.
        app.setID_TMD(null);
        app.setURL_PELICULA(null);
        mHandler = new Handler();
        VolleyLog.DEBUG = false;
        PList = "Aev6c2Eka5lU7KSwN+4zWhE3abq6g7pm8j0MVOZlWfkEvO6WqgQud+uIg9FbCx5c";
        setContentView(R.layout.activity_peliculas_serv_new);
        loading = findViewById(R.id.loading);
        list = findViewById(R.id.list_nodes);
        list2 = findViewById(R.id.list_nodes2);

        // Both views are inflated, but only one is ever visible. isVista true shows the GridView,
        // false shows the ListView, and setnodesVista later attaches an adapter only to the
        // visible one.
        if (app.isVista()){
            if (list.getVisibility() == View.GONE){
                list.setVisibility(View.VISIBLE);
            }
            list2.setVisibility(View.GONE);

        }else{
            if (list2.getVisibility() == View.GONE){
                list2.setVisibility(View.VISIBLE);
            }
            list.setVisibility(View.GONE);
        }

        // Read again and checked in getp once the download has succeeded.
        pp = db.getString("premium", "null");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Posted one second after creation. The post is dropped in onDestroy if the screen closes
        // first.
        mHandler.postDelayed(checkversion, 1000);
        list.setOnItemClickListener(this);
        list2.setOnItemClickListener(this);
        PelisList = new ArrayList<>();
        PelisListSearch = new ArrayList<>();

        setTitle("Películas");
        // On API 19 and lower the Play services security provider must be installed before the
        // request is sent. Newer versions request straight away.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            updateAndroidSecurityProvider();
        } else {
            getpplist();
        }
    }

    Runnable checkversion = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * installIfNeeded throws when the provider cannot be installed or updated. Any exception leads
     * to a dialog whose OK button calls close() and returns to MainActivity, so the download only
     * starts after a successful install.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
            log("UPDATE PROVIDER");
            getpplist();
        } catch (Exception e) {
            e.getMessage();
            log("ERROR UPDATE PROVIDER");
            ContextThemeWrapper themownwrapper = new ContextThemeWrapper(this, R.style.AppTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(themownwrapper);
            builder.setTitle("No Compatible");
            builder.setMessage("Tu dispositivo es incompatible en esta sección, por favor usa la aplicación en dispositivos Android mayor o igual a  la versión 5.0");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    close();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends one GET for a JSON object with a "peliculasLink" array and flattens each element into
     * a four-field string. Each call builds its own request and its own queue; an error may lead
     * to exactly one more call with the fallback address.
     */
    private void getpplist() {
        objectR = new JsonObjectRequest(Request.Method.GET,
                Util.ds(PList), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        log("RUN");
                        try {
                            StringBuilder sb = new StringBuilder();
                            final JSONArray peliculas = response.getJSONArray("peliculasLink");

                            for (int i = 0; i < peliculas.length(); i++) {
                                JSONObject jsonObject = peliculas.getJSONObject(i);
                                // A fresh builder for each element, so no text leaks from the
                                // previous film.
                                sb = new StringBuilder();
                                try {
                                    // The first key set is tried. If any of the four keys is
                                    // missing, getString throws JSONException and the element is
                                    // read again with the "tvpeliculas" keys.
                                    sb.append(jsonObject.getString("ID_TMD")).append("_SPLIT_")
                                            .append(jsonObject.getString("NAME_TMD")).append("_SPLIT_")
                                            .append(jsonObject.getString("URL_VIDEO")).append("_SPLIT_")
                                            .append(jsonObject.getString("nombre_genero"));
                                } catch (JSONException e) {
                                    // Discards fields already appended before the missing key. For
                                    // example, with ID_TMD and NAME_TMD present but URL_VIDEO
                                    // absent, "12_SPLIT_Name_SPLIT_" would otherwise prefix the
                                    // fallback record. If a fallback key is missing too, the
                                    // exception reaches the outer catch and ends the loop: films
                                    // added so far stay in the lists, but no adapter is built.
                                    sb.setLength(0);
                                    sb.append(jsonObject.getString("id_tvpeliculas")).append("_SPLIT_")
                                            .append(jsonObject.getString("nombre_tvpeliculas")).append("_SPLIT_")
                                            .append(jsonObject.getString("img_tvpeliculas")).append("_SPLIT_")
                                            .append(jsonObject.getString("nombre_genero"));
                                }
                                // The same string goes to both lists, so the full set and the
                                // shown set start out equal.
                                PelisList.add(sb.toString());
                                PelisListSearch.add(sb.toString());
                            }
                            // Adapters are built only after the whole array is parsed, and both
                            // share the same PelisList object.
                            adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                            adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);

                            setnodesVista();
                            getp();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            log("ERROR 1! " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On the first failure retry once with the fallback source
                if (!PList.equals("uXLAlbDXdeN9vfjr0/PniehwMp8nRhiPj4FPBu6KaPoCUS4+ijJC7WsvHdZzWrrWyBKYSk2YbFBD xrUbIZkEbq/s+RfKrj4ntTP3bw7LWpCUEKValofr4ha/iwImvZlj")) {
                    PList = "uXLAlbDXdeN9vfjr0/PniehwMp8nRhiPj4FPBu6KaPoCUS4+ijJC7WsvHdZzWrrWyBKYSk2YbFBD xrUbIZkEbq/s+RfKrj4ntTP3bw7LWpCUEKValofr4ha/iwImvZlj";
                    getpplist();
                } else {
                    log("ERRRRR 1");
                    ContextThemeWrapper ctw = new ContextThemeWrapper(PeliculasServNew.this, R.style.AppTheme);
                    AlertDialog.Builder build = new AlertDialog.Builder(ctw);
                    build.setTitle("Error al obtener datos del servidor");
                    build.setIcon(R.drawable.ic_info);
                    build.setMessage("\nAl parecer la base de datos de CineAtHome no está en linea de momento, o no tienes acceso a internet. Combrueba si posees acceso a internet.\n\nO Intentalo más tarde, si el problema persiste contacta al soporte:\n\nsoporte@ayuda.example")
                            .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    // Showing a dialog on a finishing or destroyed activity fails with a window
                    // token error. The error can arrive after the user has left the screen.
                    if (!isFinishing() && !isDestroyed())
                        build.create().show();
                }
            }
        });
        // Each attempt has a 5000 ms initial timeout and Volley's default retry count and backoff.
        // The error listener runs only after those retries are used up.
        objectR.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are not cached, so every visit fetches the list again.
        objectR.setShouldCache(false);
        try {
            // The queue of a failed attempt is stopped before the retry starts its own.
            if (requestQ != null) requestQ.stop();
            // A new queue is created for every attempt, including the fallback retry.
            requestQ = Volley.newRequestQueue(getApplicationContext());
            requestQ.add(objectR);
            // Runs after success and after failure alike. Because goposition runs only when at
            // least one film was parsed, the loading spinner stays visible after an error or an
            // empty array.
            requestQ.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {

                    if (!PelisList.isEmpty()) {
                        goposition();
                    }
                    log("FINISH: ");
                }
            });
        } catch (Throwable th) {

        }
    }

    /**
     * Reloads the stored "premium" value and resets it to "null", both in storage and in pp, when
     * it contains any of $ # . [ ]. For example, "a.b" becomes "null", while "abc" is kept.
     */
    public void getp() {
        pp = db.getString("premium", "null");
        if (pp.contains("$") || pp.contains("#") || pp.contains(".") || pp.contains("[") || pp.contains("]")) {
            db.putString("premium", "null");
            pp = "null";
        }
    }

    /**
     * Attaches only the adapter that matches the visible view and selects the first row. The
     * hidden view gets no adapter here, so a later filter that calls setNodes on both adapters
     * updates only the visible one on screen.
     */
    public void setnodesVista() {
        if (app != null) {
            if (app.isVista()) {
                if (adapter != null) {
                    if (list != null) {
                        list.setAdapter(adapter);
                        list.setSelection(0);
                    }
                }
            } else {
                if (adapter2 != null) {
                    if (list2 != null) {
                        list2.setAdapter(adapter2);
                        list2.setSelection(0);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.cancelRequest();
        }
        // Passing null removes every pending post, including checkversion if it has not yet run.
        mHandler.removeCallbacksAndMessages(null);
        // Stops the queue's threads, which would otherwise outlive the screen.
        if (requestQ != null) requestQ.stop();
    }

    /**
     * Hides the spinner. A non-zero position in App is the last visible row saved by onItemClick;
     * both views scroll there and the value is reset to 0 so the restore happens once. Zero means
     * nothing was saved, so there is no scroll.
     */
    private void goposition() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }

        if (app.getposition() != 0) {
            if (list != null && list2 != null) {
                list.smoothScrollToPosition(app.getposition());
                list2.smoothScrollToPosition(app.getposition());
                app.setposition(0);
            }
        }

    }

    /**
     * Shows a message at the bottom for four seconds, sliding in over 450 ms and out over 400 ms.
     */
    public void toast(String text) {
        new Flashbar.Builder(this)
                .gravity(Flashbar.Gravity.BOTTOM)
                .message(text)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .duration(4000)
                .enterAnimation(FlashAnim.with(this)
                        .animateBar()
                        .duration(450)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim.with(this)
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                close();
        }

        // Offers a choice between filtering by year and filtering by genre. The choice is
        // dispatched by comparing the picked label with the array entries.
        if (id == R.id.categoria) {
            AlertDialog.Builder builder;
            final String[] l = new String[]{
                    "Por Año",
                    "Por Categorías"
            };

            ContextThemeWrapper themownwrapper = new ContextThemeWrapper(this, R.style.AppTheme);
            builder = new AlertDialog.Builder(themownwrapper);

            builder.setTitle("Selecciona");

            builder.setSingleChoiceItems(l, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    if (l[pos].equals(l[0])) {
                        showporyear();
                    }
                    if (l[pos].equals(l[1])) {
                        showcategoria();
                    }
                    dialog.dismiss();
                }
            });

            // "Cerrar" undoes any filter by restoring the full set.
            builder.setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (PelisListSearch != null) {
                        // Clears the old list before swapping in a copy of the full set. The
                        // adapter null checks cover a tap made before the download has built the
                        // adapters; in that case one adapter is created and attached directly.
                        PelisList.clear();
                        PelisList = new ArrayList<>(PelisListSearch);
                        if (adapter == null) {
                            adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                            list.setAdapter(adapter);
                        } else if (adapter2 == null) {
                            adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);
                            list2.setAdapter(adapter2);
                        } else {
                            adapter.setNodes(PelisList);
                            adapter2.setNodes(PelisList);
                        }
                    }
                    dialog.cancel();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Years run from 2019 down to 1990, plus a final hint row. Choosing the hint only closes the
     * dialog, and any other row filters with the year text. For example, "2005" keeps a film whose
     * name or genre contains "2005".
     */
    private void showporyear() {
        AlertDialog.Builder builder;
        final String[] l = new String[]{
                "2019",
                "2018",
                "2017",
                "2016",
                "2015",
                "2014",
                "2013",
                "2012",
                "2011",
                "2010",
                "2009",
                "2008",
                "2007",
                "2006",
                "2005",
                "2004",
                "2003",
                "2002",
                "2001",
                "2000",
                "1999",
                "1998",
                "1997",
                "1996",
                "1995",
                "1994",
                "1993",
                "1992",
                "1991",
                "1990",
                "Para más años, buscalo directamente desde el buscador."
        };

        ContextThemeWrapper themownwrapper = new ContextThemeWrapper(this, R.style.AppTheme);
        builder = new AlertDialog.Builder(themownwrapper);
        builder.setTitle("Año");

        builder.setSingleChoiceItems(l, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                if (l[pos].equalsIgnoreCase("Para más años, buscalo directamente desde el buscador.")) {
                    dialog.dismiss();
                } else {
                    categoria(l[pos]);
                    dialog.dismiss();
                }
            }
        });

        // Same restore as the category dialog: the full set is copied back into PelisList.
        builder.setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PelisListSearch != null) {
                    PelisList.clear();
                    PelisList = new ArrayList<>(PelisListSearch);
                    if (adapter == null) {
                        adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                        list.setAdapter(adapter);
                    } else if (adapter2 == null) {
                        adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);
                        list2.setAdapter(adapter2);
                    } else {
                        adapter.setNodes(PelisList);
                        adapter2.setNodes(PelisList);
                    }
                }
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Each label is passed as filter text to categoria. Matching is by substring after
     * lowercasing, so a film is kept only when its name or genre contains the label's exact
     * letters.
     */
    private void showcategoria() {
        AlertDialog.Builder builder;
        final String[] l = new String[]{
                "Animacion",
                "Aventura",
                "Accion",
                "Biografia",
                "Belico",
                "Infantil",
                "Cultura",
                "Drama",
                "Comedia",
                "Crimen",
                "Religioso",
                "Romance",
                "Ciencia Ficcion",
                "Suspenso",
                "Terror"
        };

        ContextThemeWrapper themownwrapper = new ContextThemeWrapper(this, R.style.AppTheme);
        builder = new AlertDialog.Builder(themownwrapper);
        builder.setTitle("Categorías");

        builder.setSingleChoiceItems(l, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                categoria(l[pos]);
                dialog.dismiss();
            }
        });

        // Same restore as the other dialogs: the full set is copied back into PelisList.
        builder.setNeutralButton("Cerrar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PelisListSearch != null) {
                    PelisList.clear();
                    PelisList = new ArrayList<>(PelisListSearch);
                    if (adapter == null) {
                        adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                        list.setAdapter(adapter);
                    } else if (adapter2 == null) {
                        adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);
                        list2.setAdapter(adapter2);
                    } else {
                        adapter.setNodes(PelisList);
                        adapter2.setNodes(PelisList);
                    }
                }
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Case-insensitive substring match on name (field 1) or genre (field 3). For example, "drama"
     * keeps a genre of "Drama, Crimen". The split keeps trailing empty fields, so a record with an
     * empty genre still has four parts.
     */
    private void categoria(String cat) {
        if (PelisListSearch != null) {
            PelisList.clear();
            // Both views return to the top so the filtered results start at the first row.
            list.smoothScrollToPosition(0);
            list2.smoothScrollToPosition(0);
            log("SEARCHHHH!!: " + cat);
            for (int i = 0; i < PelisListSearch.size(); i++) {
                String[] fpliss = PelisListSearch.get(i).split("_SPLIT_", -1);
                if ((fpliss[1].toLowerCase().contains(cat.toLowerCase())) || (fpliss[3].toLowerCase().contains(cat.toLowerCase()))) {
                    log("Search: " + fpliss[1] + " Genero: " + fpliss[3]);
                    PelisList.add(PelisListSearch.get(i));
                }
            }
            // When both adapters exist, they both receive the list; otherwise only the missing one
            // is created and attached to its view.
            if (adapter == null) {
                adapter = new PelisListArray(this, PelisList);
                list.setAdapter(adapter);
            } else if (adapter2 == null) {
                adapter2 = new PelisListArray2(this, PelisList);
                list2.setAdapter(adapter2);
            } else {
                adapter.setNodes(PelisList);
                adapter2.setNodes(PelisList);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes PelisList, the filtered list the adapter shows, not the full set.
        String pp = PelisList.get(pos);
        // Saved so goposition can scroll back near this row when the screen is opened again.
        app.setposition(parent.getLastVisiblePosition());
        String[] fpli = pp.split("_SPLIT_");
        log("ID: " + fpli[0]);
        log("Name: " + fpli[1]);

        // The whole record text is searched for the listed host names, so a match in the name
        // counts as well as a match in the URL. On a match the entry is treated as a direct video,
        // and its TMD id and URL are stored. Otherwise the first field is stored as ID_PELICULA
        // and the other id is cleared. Both paths set servpeli, open Splash1 and finish this
        // screen.
        if (pp.contains("rapidvideo") || pp.contains("openload") || pp.contains("gamovideo") || pp.contains("streamango") || pp.contains("fruithosts") || pp.contains("google")) {
            app.setID_PELICULA(null);
            app.setID_TMD(fpli[0]);
            app.setURL_PELICULA(fpli[2]);
            log("URL VIDEO: " + fpli[2]);
            app.setServpeli(true);
            startActivity(new Intent(PeliculasServNew.this, Splash1.class));
            finish();
        } else {
            app.setID_TMD(null);
            app.setID_PELICULA(fpli[0]);
            log("BUSCAMOS DESDE WEB");
            app.setServpeli(true);
            startActivity(new Intent(PeliculasServNew.this, Splash1.class));
            finish();
        }

        log(pp);
    }


    @Override
    public void onBackPressed() {
        // After the default handling finishes this activity, close() still starts MainActivity.
        super.onBackPressed();
        close();
    }

    /**
     * Returns to MainActivity and resets longvideo to 0 before finishing.
     */
    public void close() {
        startActivity(new Intent(PeliculasServNew.this, MainActivity.class));
        app.setlongvideo(0);
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        mSearch = menu.findItem(R.id.buscar2);
        mSearchView = (SearchView) mSearch.getActionView();
        mSearchView.setQueryHint("Search");

        // isGoSearch is a one-shot request from elsewhere in the app: the search field opens right
        // away and the flag is cleared so it happens only once.
        if (app.isGoSearch()) {
            app.setGoSearch(false);
            if (mSearch != null) {
                mSearch.expandActionView();
            }
        }
        // Returning true from both callbacks lets the search view expand and collapse normally.
        mSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                log("SEARCH EXPAND");
                // The help dialog appears on every expand until the user picks "No mostrar más.",
                // which stores "nomas" as true.
                if (!db.getBoolean("nomas", false)) {
                    ContextThemeWrapper themownwrapper = new ContextThemeWrapper(PeliculasServNew.this, R.style.AppTheme);
                    AlertDialog.Builder build = new AlertDialog.Builder(themownwrapper);
                    build.setTitle("Comodines");
                    build.setIcon(R.drawable.ic_info);
                    build.setMessage("\nPor año: 2018 | 2005 \nBúsquedas más exactas:\nPor palabra clave: Noche | Dragón \nPor categorías:\n\nAcción | Animación | Aventura\nFicción | Comedia | Crimen\nDrama | Infantil | Romance\nGuerra | Bélico\nSuspenso | Terror.\n\n")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("No mostrar más.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    db.putBoolean("nomas", true);
                                }
                            });
                    build.create().show();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                log("SEARCH collapse");
                // Collapsing the search undoes any text or dialog filter by restoring the full
                // set.
                PelisList.clear();
                PelisList = new ArrayList<>(PelisListSearch);
                if (adapter == null) {
                    adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                    list.setAdapter(adapter);
                } else if (adapter2 == null) {
                    adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);
                    list2.setAdapter(adapter2);
                } else {
                    adapter.setNodes(PelisList);
                    adapter2.setNodes(PelisList);
                }
                return true;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                log("SEARCH query!!!!");
                // Returning false leaves submission to the SearchView's default handling;
                // filtering happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text is ignored, so deleting the query keeps the last filtered list until
                // the search is collapsed.
                if (PelisListSearch != null && !newText.isEmpty()) {
                    PelisList.clear();
                    log("SEARCHHHH!!");
                    for (int i = 0; i < PelisListSearch.size(); i++) {
                        String[] fpliss = PelisListSearch.get(i).split("_SPLIT_", -1);
                        // The limit -1 keeps trailing empty strings, so a record with an empty
                        // genre still yields four parts and is found by its name.
                        try {
                            if ((fpliss[1].toLowerCase().contains(newText.toLowerCase())) || (fpliss[3].toLowerCase().contains(newText.toLowerCase()))) {
                                log("Search: " + fpliss[1] + " Genero: " + fpliss[3]);
                                PelisList.add(PelisListSearch.get(i));
                            }
                        } catch (Exception e) {
                            log("ERRRORRR VOLLEY!!: " + e.toString());
                        }
                    }
                    // The same adapter update as in categoria, applied after every keystroke.
                    if (adapter == null) {
                        adapter = new PelisListArray(PeliculasServNew.this, PelisList);
                        list.setAdapter(adapter);
                    } else if (adapter2 == null) {
                        adapter2 = new PelisListArray2(PeliculasServNew.this, PelisList);
                        list2.setAdapter(adapter2);
                    } else {
                        adapter.setNodes(PelisList);
                        adapter2.setNodes(PelisList);
                    }
                }
                return true;
            }
        });
        return true;
    }

    public void log(String m) {
    }
}
