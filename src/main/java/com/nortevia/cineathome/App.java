/*
 * Process-wide holder that every screen reaches through getApplication() or getInstance(). It
 * creates the cloud API instances and the Volley queue on first use and returns the same ones
 * afterwards. Screens pass the chosen film, folder and search to each other by setting fields here
 * before starting the next screen, and reading them back in that screen. Settings are read live
 * from the "PREFERENCES" file on each call. checkversion compares the server's version with
 * CURRENT_VERSION and, on a mismatch, stores the update data and opens Update.
 */
package com.nortevia.cineathome;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.nortevia.cineathome.Services.Update;
import com.nortevia.cineathome.utils.Util;

import org.json.JSONObject;

import java.io.File;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

/**
 * Application: the cloud API instances, one Volley queue, the state the screens hand to each
 * other, the values kept in settings ("PREFERENCES") and the update check.
 */
public class App extends Application {

    public static final String TAG = "App";
    private static final String APP_KEY = "YOUR_MEGA_APP_KEY";
    private static final String USER_AGENT = "CineAtHome/1.0.0";
    /**
     * Compared as exact text with the server's versionupdate; any difference, older or newer,
     * counts as an update.
     */
    private static final String CURRENT_VERSION = "1.0.0";

    private static App mInstance;

    // Hidden address of the update check (same text as in Favoritos, Descargas, PeliculasServNew).
    String CheckMain2 = "Aev6c2Eka5lU7KSwN+4zWitVVoLVd7APc+tTa0tXxM5JnVZWBXgbIsFgqoiy36xm";

    private MegaApiAndroid megaApi;
    private MegaApiAndroid megaApiFolder;
    private RequestQueue mRequestQueue;
    private SharedPreferences settings;

    // Node and folder being browsed
    private MegaNode H;
    private int id;
    private String name;
    private String web;
    private long savehandle;
    /**
     * Starts at -1 rather than 0 until a folder is set.
     */
    private long carpeta = -1;
    private int position;
    private long longvideo;

    // Search coming from Favoritos
    private String GSearch;
    private boolean goSearch;
    private int idSearch;

    // Film chosen in the catalogue
    private String ID_TMD;
    private String URL_PELICULA;
    private String ID_PELICULA;
    private boolean servpeli;

    private boolean favorito;
    private boolean serie;
    private boolean lanzar;
    private boolean session;
    private boolean loggingIn;
    private boolean streamingservice;
    private boolean directdown;
    private boolean act;

    // Ads for non-premium users (premium users are skipped by the callers)
    private int ads = 1;
    private int adsB = 0;
    private boolean ADFHF = true;
    private boolean BNER = true;
    private int contador;
    private int contarBonificado;

    // Update check
    private boolean goupdate;
    private boolean onlyapk;
    private String urlWeb;
    private String idstore;
    private String nameV;
    private String versionUpdate;
    private String linkUp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object to anything created afterwards.
        mInstance = this;
        settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        // Default store id; checkversion may replace it with the server's idstore.
        idstore = getPackageName();
        MegaApiAndroid.addLoggerObject(new AndroidLogger());
        createChannels();
    }

    public static synchronized App getInstance() {
        return mInstance;
    }

    private void createChannels() {
        // Notification channels exist from Android O on; earlier versions need none, and the
        // services refer to these two channel ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel down = new NotificationChannel("ServiceChannelDown", "Descargas",
                        NotificationManager.IMPORTANCE_LOW);
                NotificationChannel strem = new NotificationChannel("ServiceChannelStrem", "Reproducción",
                        NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(down);
                manager.createNotificationChannel(strem);
            }
        }
    }

    // ---------------------------------------------------------------- cloud

    public synchronized MegaApiAndroid getMegaApi() {
        // Created once and reused, so every screen shares one cloud session; synchronized prevents
        // two threads from making two instances.
        if (megaApi == null) {
            megaApi = new MegaApiAndroid(APP_KEY, USER_AGENT, getFilesDir().getAbsolutePath() + "/");
        }
        return megaApi;
    }

    public synchronized MegaApiAndroid getMegaApiFolder() {
        // A second, separate instance with the same key and base folder, kept apart from the
        // account session in megaApi.
        if (megaApiFolder == null) {
            megaApiFolder = new MegaApiAndroid(APP_KEY, USER_AGENT, getFilesDir().getAbsolutePath() + "/");
        }
        return megaApiFolder;
    }

    // ---------------------------------------------------------------- Volley

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built by hand with a disk cache under cacheDir/volley and started once; later calls
            // return the same running queue.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        // Untagged requests get TAG, so every request has a tag cancelAll can match.
        req.setTag(tag == null ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing before the queue exists or for a null tag, so callers need no checks.
        if (mRequestQueue != null && tag != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    // ---------------------------------------------------------------- update check

    /**
     * Asks the update address. Keeps the answer's share link ("linkpubli", read by free) whatever
     * the version. On an answer with another version, keeps its data, sets goupdate and opens
     * Update. Errors (and an address that cannot be read) do nothing.
     */
    public void checkversion() {
        // The address is read from CheckMain2 through Util.ds; a null result stops the check
        // before any request.
        String url = Util.ds(CheckMain2);
        if (url == null) {
            log("checkversion: sin dirección");
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.has("linkpubli")) {
                            prefs().edit().putString("linkpubli", response.optString("linkpubli")).apply();
                        }
                        // A missing versionupdate defaults to the current version, so an answer
                        // without it never opens Update.
                        String version = response.optString("versionupdate", CURRENT_VERSION);
                        if (version.equals(CURRENT_VERSION)) {
                            return;
                        }
                        versionUpdate = version;
                        String cambios = response.optString("cambios", "");
                        linkUp = response.optString("linkup", null);
                        nameV = response.optString("namev", null);
                        onlyapk = response.optBoolean("onlyapk", false);
                        // forzar defaults to true and urlweb defaults to linkup when the server
                        // leaves them out.
                        boolean forzar = response.optBoolean("forzar", true);
                        urlWeb = response.optString("urlweb", linkUp);
                        idstore = response.optString("idstore", getPackageName());
                        goupdate = true;
                        Intent intent = new Intent(App.this, Update.class);
                        // Started from the Application context rather than an activity, which
                        // Android allows only with NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("onlyapk", onlyapk);
                        intent.putExtra("forzar", forzar);
                        intent.putExtra("versionupdate", versionUpdate);
                        intent.putExtra("cambios", cambios);
                        intent.putExtra("linkup", linkUp);
                        intent.putExtra("namev", nameV);
                        startActivity(intent);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Every check goes to the network, so a cached answer cannot hide a new version.
        request.setShouldCache(false);
        addToRequestQueue(request, "checkversion");
    }

    // ---------------------------------------------------------------- messages

    public void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    // ---------------------------------------------------------------- settings ("PREFERENCES")

    private SharedPreferences prefs() {
        // Reloads the settings if the field is still null, so the getters work even when onCreate
        // has not set it.
        if (settings == null) {
            settings = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
        }
        return settings;
    }

    /** Port of the local HTTP server; throws NumberFormatException for a bad stored text. */
    public int getPuerto() {
        return Integer.parseInt(prefs().getString("puerto", "4444"));
    }

    public void setPuerto(int puerto) {
        prefs().edit().putString("puerto", String.valueOf(puerto)).apply();
    }

    private String reproductor() {
        // Default "0" matches none of the checks below, so VLCon, MXon and Otroon are all false
        // until a player is chosen.
        return prefs().getString("reproductor", "0");
    }

    public boolean VLCon() {
        return "1".equals(reproductor());
    }

    public boolean MXon() {
        return "2".equals(reproductor());
    }

    public boolean Otroon() {
        return "3".equals(reproductor());
    }

    public boolean fixOn() {
        // The key is a string resource, so it always matches the key the settings screen writes.
        return prefs().getBoolean(getString(R.string.fix), false);
    }

    public boolean isVista() {
        return prefs().getBoolean("vista", true);
    }

    public boolean isTitle() {
        return prefs().getBoolean("titulos", true);
    }

    /** Cloud session kept in settings; the text "null" when there is none. */
    public String getLast() {
        return prefs().getString("last", "null");
    }

    // ---------------------------------------------------------------- state

    public MegaNode getH() {
        return H;
    }

    public void setH(MegaNode h) {
        H = h;
    }

    public void setId(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getname() {
        return name;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public long getSavehandle() {
        return savehandle;
    }

    public void setSavehandle(long savehandle) {
        this.savehandle = savehandle;
    }

    public long getcarpeta() {
        return carpeta;
    }

    public void setcarpeta(long carpeta) {
        this.carpeta = carpeta;
    }

    public int getposition() {
        return position;
    }

    public void setposition(int position) {
        this.position = position;
    }


    public void setlongvideo(long longvideo) {
        this.longvideo = longvideo;
    }

    public String getGSearch() {
        return GSearch;
    }

    public void setGSearch(String GSearch) {
        this.GSearch = GSearch;
    }

    public boolean isGoSearch() {
        return goSearch;
    }

    public void setGoSearch(boolean goSearch) {
        this.goSearch = goSearch;
    }

    public int getIdSearch() {
        return idSearch;
    }

    public void setIdSearch(int idSearch) {
        this.idSearch = idSearch;
    }

    public String getID_TMD() {
        return ID_TMD;
    }

    public void setID_TMD(String ID_TMD) {
        this.ID_TMD = ID_TMD;
    }

    public String getURL_PELICULA() {
        return URL_PELICULA;
    }

    public void setURL_PELICULA(String URL_PELICULA) {
        this.URL_PELICULA = URL_PELICULA;
    }

    public String getID_PELICULA() {
        return ID_PELICULA;
    }

    public void setID_PELICULA(String ID_PELICULA) {
        this.ID_PELICULA = ID_PELICULA;
    }

    public boolean isServpeli() {
        return servpeli;
    }

    public void setServpeli(boolean servpeli) {
        this.servpeli = servpeli;
    }

    public boolean isFavorito() {
        return favorito;
    }

    public void setFavorito(boolean favorito) {
        this.favorito = favorito;
    }


    public void setSerie(boolean serie) {
        this.serie = serie;
    }


    public void setLanzar(boolean lanzar) {
        this.lanzar = lanzar;
    }


    public void setSession(boolean session) {
        this.session = session;
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    public boolean isStreamingservice() {
        return streamingservice;
    }

    public void setStreamingservice(boolean streamingservice) {
        this.streamingservice = streamingservice;
    }

    public boolean isDirectdown() {
        return directdown;
    }

    public void setDirectdown(boolean directdown) {
        this.directdown = directdown;
    }

    public boolean isGoupdate() {
        return goupdate;
    }

    public void setGoupdate(boolean goupdate) {
        this.goupdate = goupdate;
    }

    public boolean isAct() {
        return act;
    }


    public int getAds() {
        return ads;
    }

    public int getAdsB() {
        return adsB;
    }

    public boolean isADFHF() {
        return ADFHF;
    }

    public boolean isBNER() {
        return BNER;
    }

    /** Counts one more play. */
    public void setContarplays() {
        contador++;
    }

    /** Plays counted by setContarplays(). */
    public int getContador() {
        return contador;
    }

    public int getContarBonificado() {
        return contarBonificado;
    }

    public void setContarBonificado(int contarBonificado) {
        this.contarBonificado = contarBonificado;
    }

    public boolean isOnlyapk() {
        return onlyapk;
    }

    public String getUrlWeb() {
        return urlWeb;
    }

    public String getIdstore() {
        return idstore;
    }

    public String getNameV() {
        return nameV;
    }

    public String getVersionUpdate() {
        return versionUpdate;
    }

    public String getLinkUp() {
        return linkUp;
    }
}
