/*
 * Lists the children of a remote folder from the app's MEGA SDK session and lets the user open
 * subfolders, or play, download, cast or report a video file through the SDK's local HTTP server.
 * Tapping a video stores its node in App through setH and its local link in urlS, then opens the
 * floating menu, whose buttons lead to Rep, Down, Lan or report. For a non-premium user with
 * isADFHF set, each of those actions first sets a pending flag and starts a three-second Handler
 * loop (mChecker, then mFixGo, then loadAd or fixRun). The loop shows interstitials until enough
 * have opened, then calls goR, goD or goL. The shared state lives in fields and in App, so the
 * lifecycle callbacks pause, restart and tear down the loop and the ad objects.
 */
package com.nortevia.cineathome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.adcolony.sdk.AdColony;
import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.applovin.sdk.AppLovinSdk;
import com.nortevia.cineathome.Adapters.BrowserListAdapter2;
import com.nortevia.cineathome.Player.ExoPlayerActivity;
import com.nortevia.cineathome.Services.DownloadApk;
import com.nortevia.cineathome.Services.DownloadService;
import com.nortevia.cineathome.Services.StreamingService;
import com.nortevia.cineathome.utils.TinyDB;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaContactRequest;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaEvent;
import nz.mega.sdk.MegaGlobalListenerInterface;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;
import nz.mega.sdk.MegaUser;
import nz.mega.sdk.MegaUserAlert;

/**
 * The fragment is its own listener for the menu buttons, list taps, SDK global node updates and
 * rewarded-ad events; the request and transfer callbacks that the interfaces force it to implement
 * do nothing.
 */
public class Temps extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,  MegaRequestListenerInterface, MegaTransferListenerInterface, MegaGlobalListenerInterface, RewardedVideoAdListener  {
    /**
     * Request code for the storage permission request; because the request is made on the host
     * activity, the result is delivered to that activity with this code.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1001;
    /**
     * Handle of the folder currently listed; -1 means none, in which case onNodesUpdate skips the
     * refresh and onback finishes the activity.
     */
    private long parentHandle = -1;
    private BrowserListAdapter2 adapter;
    private FloatingActionButton Rep, Report, Lan, Des;
    private FloatingActionMenu botonP;
    /**
     * First visible row, saved when a file is tapped and restored by onResume and goPosition, so
     * the user returns to the same place after playing or downloading.
     */
    private int viewP = 0;
    /**
     * Name of the selected video; it is also used as a TinyDB key, set to "1" after playing or
     * casting and to "2" once a download starts.
     */
    String vNode = null;
    private String nameT = null, titulo = null, nameID = null, s_image = null, s_rated =null, s_temp1 = null, s_camp1 = null, s_date = null, s_name = null, s_info = null;
    String link = null, add = null;
    private String ob = "";
    Double g_rated2=null;
    private String nameSub = null;
    int encuesta = 0;
    /**
     * Chooses how permission_check continues once the folder exists: true starts the file download
     * through startD, false fetches a player APK through DownTask.
     */
    boolean descargar = false;
    private boolean  rActiva = false;
    boolean rActiva2 = false;
    private boolean check = false;
    boolean block = false, videok = false, adOn = false,  CancelD = false,  manualcheck = false;
    private String TAG = "SeriesTemps";
    /**
     * Selects the APK that DownTask fetches; the missing-player dialogs set it to 1 or 2 before
     * calling permission_check.
     */
    int type = 0;
    /**
     * True from onCreateView or onResume until onPause; mFixGo, loadAd and fixRun do nothing while
     * it is false, so the ad loop idles when the fragment is not visible.
     */
    private boolean vista = false;
    /**
     * Number of interstitials opened since the last disable(); the pending action is allowed to
     * run once this reaches app.getAds().
     */
    private int count = 0;
    public String Dirpath;
    int countAd = 0;
    boolean terms, adsShow = true;
    /**
     * rep, down and lan mark which action is waiting for the ad loop; the go*run flags latch once
     * fixRun lets that action through, and disable() clears all six.
     */
    private boolean rep = false, down = false, lan = false, goRrun = false, goDrun = false,  goLrun = false;
    private int failAd = 0;
    /**
     * Set by onNodesUpdate when the listed folder is gone or empty; onResume then sends the user
     * to MainActivity.
     */
    private boolean back = false;
    boolean isRunning = false;
    /**
     * Video extensions that open the action menu; matching is case-sensitive, so both spellings
     * are listed, and a mixed case such as "Mp4" does not match.
     */
    private String[] form = {"mp4", "MP4", "avi", "AVI", "mkv", "MKV", "flv", "FLV", "M4V", "m4v"};
    String pp, jsonStr, jsonStr2;
    /**
     * Handle the fragment opened on; when onback reaches this folder it leaves for MainActivity
     * instead of going up further.
     */
    private long parentsave;
    /**
     * Main-thread Handler that owns mChecker; mStopFix clears everything posted to it.
     */
    private Handler mHandler;
    ListView list;
    int g_null;
    /**
     * urlS is the local HTTP link for the selected video, or null when the SDK returned none; Rep
     * and Lan refuse to continue without it.
     */
    String appAd, urlSub, urlS;
    /**
     * Application object that supplies the shared SDK instance, the server port, the selected node
     * (setH and getH) and the counters read by the ad logic.
     */
    App app;
    Activity activity;
    Context context;
    Handler handler;
    /**
     * Preference store; it is set to null in onDetach, and onNodesUpdate uses that null to tell
     * that the fragment has detached.
     */
    private TinyDB db;
    SpinKitView loading;
    MegaApiAndroid megaApi;
    ArrayList<MegaNode> nodes;
    MegaNode file;
    private String ipAddress2, n_name;
    NotificationCompat.Action action;
    PendingIntent cancel;
    private AdRequest request;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the application context is kept, and onCreateView casts it to App, so the
        // application class must be App.
        this.context = context.getApplicationContext();
        // activity is set only when the host is an Activity; dialogs, toasts and ad calls check it
        // for null because onDetach clears it.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach: CALL");
        // The rewarded ad is bound to the activity, so it is destroyed while the activity
        // reference still exists; a failure there is only logged, so teardown continues.
        if(mRewardedVideoAd != null)
            if(activity != null) {
                try {
                    mRewardedVideoAd.destroy(activity);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        // Removing the global listener stops further onNodesUpdate calls; nulling db makes any
        // call already in flight return early, and mStopFix drops the pending checker ticks.
        megaApi.removeRequestListener(this);
        megaApi.removeGlobalListener(this);
        context = null;
        activity = null;
        db = null;
        mStopFix();
        super.onDetach();
    }


    @Override
    @SuppressLint("CommitPrefEdits")
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.temps, container, false);
        Log.d(TAG, "onCreateView: CALL");

        // This cast works only because context holds the application context from onAttach;
        // megaApi is the single SDK instance shared through App.
        app = (App) context;
        megaApi = app.getMegaApi();
        mHandler = new Handler();
        db = new TinyDB(activity);
        // getPuerto can throw NumberFormatException; in that case the server starts on port 4444
        // and that port is written back to App, so URLs built later from getPuerto match the
        // running server.
        try {
            megaApi.httpServerStart(false, app.getPuerto());
        } catch (NumberFormatException e) {
            megaApi.httpServerStart(false, 4444);
            app.setPuerto(4444);
        }
        megaApi.useHttpsOnly(true);
        megaApi.httpServerSetRestrictedMode(0);
        botonP = (FloatingActionMenu) v.findViewById(R.id.menuP);
        Rep = (FloatingActionButton) v.findViewById(R.id.m_play);
        Report = (FloatingActionButton) v.findViewById(R.id.m_report);
        Lan = (FloatingActionButton) v.findViewById(R.id.m_lanzar);
        Des = (FloatingActionButton) v.findViewById(R.id.m_down);
        loading = (SpinKitView) v.findViewById(R.id.loading);
        Rep.setOnClickListener(this);
        Report.setOnClickListener(this);
        Lan.setOnClickListener(this);
        Des.setOnClickListener(this);
        vista = true;
        terms = db.getBoolean("Terms", false);
        pp = db.getString("premium", "null");
        // The download folder comes from the rutaD preference and defaults to a fixed folder under
        // Download on external storage; permission_check may replace it with that default.
        Dirpath = db.getString("rutaD", Environment.getExternalStorageDirectory() + "/Download/CineAtHome/");

        megaApi.addGlobalListener(this);
        // The folder to show is the handle saved in App; parentHandle tracks navigation from it,
        // while parentsave keeps the starting point for onback.
        MegaNode parent = megaApi.getNodeByHandle(app.getSavehandle());
        parentHandle = app.getSavehandle();
        parentsave = app.getSavehandle();
        if (list == null) {
            list = (ListView) v.findViewById(R.id.list_nodes);
            list.setOnItemClickListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                list.setNestedScrollingEnabled(true);
            }
        }

        // The lista_cap preference, on by default, lists children in ORDER_DEFAULT_DESC; when it
        // is off the SDK's default order is used. Every place in this class that reloads nodes
        // repeats this choice.
        if (db.getBoolean(getString(R.string.lista_cap), true)) {
            nodes = megaApi.getChildren(parent, MegaApiJava.ORDER_DEFAULT_DESC);
        } else {
            nodes = megaApi.getChildren(parent);
        }
        adapter = new BrowserListAdapter2(context, nodes, megaApi);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(adapter);
        // pp is the literal string "null" when no premium value is stored, because that is the
        // default passed to getString. Only then are the ad SDKs started and the ad objects built,
        // so the ad fields stay null for premium users.
        if (pp.equals("null")) {
            log("CARGANDO ANUNCIOS!");
            MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
            AppLovinSdk.initializeSdk(activity);
            AdColony.configure(activity, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");


            request = new AdRequest.Builder().build();
            // The rewarded ad instance belongs to the activity and reports to this fragment's
            // RewardedVideoAdListener methods.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            mRewardedVideoAd.setRewardedVideoAdListener(this);

            // The rewarded ad is preloaded once App's rewarded counter reaches 12, so that it can
            // be ready when checkbonificado checks isLoaded.
            if (app.getContarBonificado() >= 12) {
                loadB();
            }
            // One interstitial object is reused for every gated action; its listener moves the
            // counters that mFixGo reads.
            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    log("onAdFailedToLoad: " + i);
                    // Each failed load raises error; at 4 failures mFixGo stops waiting for ads
                    // and forces the action through.
                    error++;
                    toast("Espera...");

                }

                @Override
                public void onAdClosed() {
                    log("onAdClosed");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    log("onAdOpened");
                    // An opened ad moves count toward app.getAds() and clears both failure
                    // counters, so the next ad gets a fresh set of retries.
                    count++;
                    error = 0;
                    err2 = 0;

                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    log("onAdLoaded");
                    // Showing waits 300 ms and goes through showAd, which does nothing if the
                    // fragment has detached in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAd();
                        }
                    }, 300);
                }

                @Override
                public void onAdLeftApplication() {

                }
            });

        }
        return v;
    }

    /**
     * Shows the interstitial only while attached and only if it is loaded; onAdLoaded calls it
     * after a delay.
     */
    private void showAd() {
        if (context != null && activity != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }
    /**
     * Period of the ad loop in milliseconds: each tick either loads or shows an ad or lets the
     * pending action run.
     */
    private int mInterval = 3000;

    /**
     * Runs on each tick while more ads are needed. With nothing loaded or loading, it starts a
     * load. With a load already in progress, the tick is counted in err2, so nine slow ticks trip
     * the limit in mFixGo. A loaded ad is shown at once.
     */
    private void loadAd() {
        if (vista) {
            if (!mInterstitialAd.isLoaded()) {
                if (!mInterstitialAd.isLoading()) {
                    mInterstitialAd.loadAd(request);
                    toast("Cargando...");
                } else {

                    err2++;
                    // showcargando limits the waiting message to two of every three ticks: in a
                    // row of slow ticks the message shows on ticks 1, 3, 4, 6, 7 and so on,
                    // because the counter returns to 0 at 3.
                    showcargando++;
                    if (showcargando == 1) {
                        toast("Cargando...");
                    }
                    if (showcargando >= 3) {
                        toast("Cargando...");
                        showcargando = 0;
                    }

                }
            } else {
                mInterstitialAd.show();

            }
        }
    }
    /**
     * err2 counts ticks spent waiting on a load already in progress, and it is cleared only when
     * an ad opens; showcargando only limits how often the message appears.
     */
    private int err2 = 0, showcargando = 0;

    /**
     * Calls mFixGo and then posts itself again in finally, so an exception in mFixGo does not end
     * the loop; only mStopFix does.
     */
    private Runnable mChecker = new Runnable() {
        @Override
        public void run() {
            try {
                log("Running mChecker");
                mFixGo();
            } finally {
                mHandler.postDelayed(mChecker, mInterval);
            }
        }
    };

    /**
     * The first tick comes mInterval (3 s) after this call. Callers clear mHandler first, because
     * a second post would run two interleaved loops.
     */
    private void mStartFix() {
        mHandler.postDelayed(mChecker, mInterval);
    }


    /**
     * Clears every callback and message on mHandler, mChecker included; delays posted on separate
     * new Handler() instances, such as the 400 ms and 500 ms ones, are not cancelled.
     */
    private void mStopFix() {
        mHandler.removeCallbacksAndMessages(null);
    }
    /**
     * error counts failed interstitial loads for mFixGo; err counts failed rewarded loads and
     * limits their retries.
     */
    int error = 0;
    private int err = 0;

    /**
     * Decides on each tick whether the pending action may run. Example with getAds() = 2: after
     * two opened ads count is 2 and fixRun runs. With fewer, ads keep loading unless App's
     * getContador() is 3 or less, or error reaches 4, or err2 reaches 9; in those cases count is
     * forced to 5 and fixRun is called.
     */
    private void mFixGo() {
        if (vista) {
            log("mFixGo: error1: " + error + " error2: " + err2);
            if (count >= app.getAds()) {
                fixRun();

            } else {
                if (error < 4 && err2<9) {
                    if (app.getContador() <= 3) {
                        // Setting count to 5 lets fixRun go ahead only when app.getAds() is 5 or
                        // less; a larger quota makes fixRun decline, and the loop keeps ticking.
                        count = 5;
                        fixRun();
                    } else {
                        loadAd();
                    }
                } else {
                    log("MaxError! stop fix and go!");
                    count = 5;
                    fixRun();
                }
            }
        }
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    public void onResume() {
        super.onResume();
        vista = true;
        // A gated action that onPause or onStop interrupted restarts its loop 500 ms after the
        // return; stopping first keeps a second copy of mChecker from running.
        if (rep || down || lan) {
            mStopFix();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartFix();
                }
            },500);

        }
        // Restores the scroll position saved when a file was tapped; 0 means nothing was saved.
        if(viewP != 0)
            list.setSelection(viewP);
        // HTTPS-only mode is applied again whenever App's fixOn is set and the SDK reports it is
        // off.
        if (app.fixOn()) {
            if (!megaApi.usingHttpsOnly())
                megaApi.useHttpsOnly(true);
        }
        // The rewarded ad was paused in onPause and is resumed here only while an activity is
        // attached.
        if(mRewardedVideoAd != null)
            if(activity != null)
                mRewardedVideoAd.resume(activity);
        // back is set by onNodesUpdate when the listed folder disappeared or emptied, so the
        // screen hands over to MainActivity.
        if (back)
            if(activity != null) {
                startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }

    }

    /**
     * Fetches the SDK from App again and restarts the local server with the same port fallback as
     * onCreateView; it does nothing while context is null, that is, before attach or after detach.
     */
    public void refresh() {
        if (context != null) {
            app = (App) context.getApplicationContext();
            megaApi = app.getMegaApi();
            try {
                megaApi.httpServerStart(false, app.getPuerto());
            } catch (NumberFormatException e) {
                megaApi.httpServerStart(false, 4444);
                app.setPuerto(4444);
            }
            megaApi.httpServerSetRestrictedMode(0);
        }
    }

    public void error() {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Error al solicitar Anuncios");
            builder.setIcon(R.drawable.ic_info);
            builder.setMessage("Ha habido un error al obtener información de Anuncios por parte de Google.\n\nSi recibes este mensaje es probable que contengas una aplicación o tu sistema este en modo ROOT y tenga una lista negra incluida en '/etc/hosts' donde está bloqueando la conexion con los anuncios, también el usar una VPN afecta o en el peor de los casos haber editado nuestra aplicación denegando el despliegue de anuncios.\n\nSi no posees ninguna aplicación, vpn o vulneración de la app por favor contacta inmediatamente a nuestro soporte para brindarte una solución rapida.\n\nsoporte@mail.example")
                    .setPositiveButton("Entendido", (dialog, id) -> {
                        dialog.dismiss();

                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }

    }

    /**
     * Turns the pending flag into its go flag once count has reached app.getAds(); down takes
     * priority over rep, and rep over lan. 400 ms later each set go flag stops the loop and starts
     * its action, and the action's own disable() call clears every flag.
     */
    private void fixRun() {
        if (vista) {
            if (down) {
                if (count >= app.getAds()) {
                    goDrun = true;

                }
            } else {
                if (rep) {
                    if (count >= app.getAds()) {
                        goRrun = true;
                    }
                } else {
                    if (lan) {
                        if (count >= app.getAds()) {
                            goLrun = true;
                        }
                    }
                }
            }

            // The delay lets the interstitial's close finish before a dialog, an activity or the
            // download service starts.
            if (goRrun || goDrun || goLrun) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (goRrun) {
                            mStopFix();
                            goR();
                        }
                        if (goDrun) {
                            mStopFix();
                            goD();
                        }
                        if (goLrun) {
                            mStopFix();
                            goL();
                        }
                    }
                }, 400);
            }
        }

    }

    /**
     * Handles a row tap. A folder replaces the list with its children and resets the title fields
     * when its name carries "id_". A file may first be held back by the rewarded prompt; it is
     * then offered for download if it is a subtitle, or becomes the current video and opens the
     * action menu if its extension is in form.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If megaApi is null, it is taken from App again and the local server is restarted with
        // the same port fallback as onCreateView.
        if (megaApi == null) {
            megaApi = app.getMegaApi();
            try {
                megaApi.httpServerStart(false, app.getPuerto());
            } catch (NumberFormatException e) {
                megaApi.httpServerStart(false, 4444);
                app.setPuerto(4444);
            }
            megaApi.httpServerSetRestrictedMode(0);
        }

        // isLoggedIn() returning 0 means no session; the host activity is restarted from its own
        // intent with CLEAR_TASK, and the tap is dropped.
        if (megaApi.isLoggedIn() == 0) {
            if(getActivity() != null) {
                Intent intent = getActivity().getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                return;
            }

        }
        // If the list was never loaded, it is rebuilt from App's saved handle with the usual order
        // choice before the tapped position is read.
        if (nodes == null) {
            MegaNode parentNode = megaApi.getNodeByHandle(app.getSavehandle());
            if (db.getBoolean(getString(R.string.lista_cap), true)) {
                nodes = megaApi.getChildren(parentNode, MegaApiJava.ORDER_DEFAULT_DESC);
            } else {
                nodes = megaApi.getChildren(parentNode);
            }
            adapter = new BrowserListAdapter2(context, nodes, megaApi);
        }
        MegaNode node = null;
        try {
            node = nodes.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String path = megaApi.getNodePath(nodes.get(position));

        if (node != null) {
            if (node.isFolder()) {

                if (!check) {
                    check = true;
                }
                nameT = node.getName();
                parentHandle = node.getHandle();
                if (db.getBoolean(getString(R.string.lista_cap), true)) {
                    nodes = megaApi.getChildren(node, MegaApiJava.ORDER_DEFAULT_DESC);
                }else{
                    nodes = megaApi.getChildren(node);
                }
                String nN = node.getName();
                if (nN.contains("id_")) {
                    // Example: "Serie id_123" splits into "Serie " and "123", so nameID becomes
                    // "123" and titulo becomes "Serie " with the marker removed; the cached show
                    // details are cleared so that they are not reused for another folder.
                    String[] namespl = nN.split("id_");
                    nameID = namespl[1];
                    nameT = nN;
                    nameT = nameT.replace("id_" + nameID, "");
                    titulo = nameT;
                    s_image = null;
                    s_name = null;
                    s_date = null;
                    s_info = null;
                    s_rated = null;

                    s_rated = null;
                    s_temp1 = null;
                    s_camp1 = null;
                }

                // The list is refreshed only when the SDK returned a path; the view moves back to
                // the top, and an empty folder hides the list.
                if (path != null) {
                    String[] paths = path.split("/");
                    String psplit = paths[paths.length - 1];
                    adapter.setNodes(nodes);
                    list.setSelection(0);

                    if (adapter.getCount() == 0) {
                        list.setVisibility(View.GONE);
                    } else {
                        list.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (node.isFile()) {
                // The scroll position is saved before the gate checks so that it can be restored
                // after the player, the download or the ad returns.
                viewP = list.getFirstVisiblePosition();
                if (app.getContarBonificado() >= 12) {
                    loadB();
                }
                // When the rewarded prompt is shown, the tap is used up and the user has to tap
                // the file again afterwards.
                if (checkbonificado()) {
                    return;
                }
                // The extension is the text after the last dot: "Ep.01.mkv" gives "mkv", and
                // n_name below becomes "Ep". A name with no dot leaves the whole name as the
                // extension, which matches nothing in form.
                String[] splits = node.getName().split("\\.");
                String video = splits[splits.length - 1];
                // Any name containing ".srt" gets the download offer; choosing it stores the node
                // in App and calls goD directly, without the ad loop.
                if(node.getName().contains(".srt")){
                    megaApi.getNodeByHandle(node.getHandle());
                    MegaNode n = node;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme));
                    builder.setTitle("Subtitulos externos");
                    builder.setIcon(R.drawable.ic_movie);
                    builder.setMessage("Esto es un archivo .str, es decir subtitulos para los videos, solo debes descargarlo y luego con el VLC o MX Player implementarlo cuando estes reproduciendo, nada complicado ni dificil,\n\n :-D.\n\nLocalización de la descarga: "+Dirpath+"\n")
                            .setPositiveButton("Descargar", (dialog, which) -> {
                                dialog.cancel();
                                nameSub = n.getName();
                                // The lambda uses n, a final copy of the tapped node, so the node
                                // is still available when the button is pressed.
                                app.setH(megaApi.getNodeByHandle(n.getHandle()));
                                goD();

                            })
                            .setNegativeButton("Cancelar", (dialog, which) -> {
                                dialog.cancel();

                            });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
                // Only extensions listed in form make the file the current video; other files fall
                // through without any action.
                if (Arrays.asList(form).contains(video)) {
                    vNode = node.getName();
                    // httpServerIsRunning() returning 0 means the local server is stopped, so it
                    // is started again before a link is requested.
                    if (megaApi.httpServerIsRunning() == 0) {
                        try {
                            megaApi.httpServerStart(false, app.getPuerto());

                        } catch (NumberFormatException e) {
                            megaApi.httpServerStart(false, 4444); //start the local HTTP server
                            app.setPuerto(4444);

                        }
                        megaApi.httpServerSetRestrictedMode(0);
                    }
                    app.setH(megaApi.getNodeByHandle(node.getHandle()));
                    // A null link from the SDK leaves urlS null, which Rep and Lan report to the
                    // user rather than attempt playback.
                    if (megaApi.httpServerGetLocalLink(app.getH())!= null) {
                        urlS = megaApi.httpServerGetLocalLink(app.getH());

                    } else{
                        urlS = null;

                    }
                    // The part before the first dot is kept as the plain video name.
                    n_name = splits[0]; //nombre del video
                    // The menu label shows the full file name, and the menu opens with animation
                    // so the four actions are visible.
                    botonP.setMenuButtonLabelText(node.getName());
                    botonP.setVisibility(View.VISIBLE);
                    botonP.open(true);

                }
            }
        } else {
            toast("Error, código: RE01");
            new Series2().reconect();
        }
    }

    /**
     * Opens urlS through the system chooser with the MIME type "video/" plus the URL's extension,
     * for example "video/mp4". The warning appears until the user picks "No mostrar", which stores
     * advertencia4. Every path marks vNode as played when the chooser starts and shows a no-player
     * dialog when it cannot.
     */
    private void advertencia2(){
        // The extension is taken from urlS itself, not from vNode, so it depends on the link that
        // the SDK produced.
        String tipo = MimeTypeMap.getFileExtensionFromUrl(urlS);
        if(!db.getBoolean("advertencia4", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Rep. Otros");
            builder.setIcon(R.drawable.ic_movie);
            builder.setMessage("Antes de continuar, te recordamos que el usar el reproductor interno de Android (la galería) no soportará todos los formatos de vídeo, por consiguiente podrás tener ciertos inconvenientes como se describirán a continuación:\n\n1. No tiene audio, esto sucede mayormente con los videos con extensión .avi,.mkv.\n\n2. No hay posibilidad de cambiar el audio, hay veces que proporcionamos los videos con dual o trial audio, es decir ingles, latino y castellano.\n\n3. Solo se reproduce el audio, no se ve la imagen.\n\nEntre otros inconvenientes, para evitar todo esto se debe de usar si o si el reproductor VLC.")
                    .setPositiveButton("OK", (dialog, id) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(urlS), "video/" + tipo);
                        try {
                            startActivity(Intent.createChooser(intent, "Selecciona un Reproductor"));
                            rActiva = true;
                            if (vNode != null) {
                                db.putString(vNode, "1");
                            }

                        } catch (Exception e) {
                            AlertDialog.Builder builder6 = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                            builder6.setTitle("No hay reproductores");
                            builder6.setIcon(R.drawable.ic_movie);
                            builder6.setMessage("\nNo hay ningún reproductor que acepte este formato de vídeo.\n")
                                    .setPositiveButton("Cerrar", (dialog6, id6) -> {
                                        dialog6.cancel();
                                    });

                            AlertDialog alert11 = builder6.create();
                            alert11.show();
                        }
                    })
                    .setNegativeButton("No mostrar", (dialog, id) -> {
                        db.putBoolean("advertencia4", true);
                        dialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(urlS), "video/" + tipo);
                        try {
                            startActivity(Intent.createChooser(intent, "Selecciona un Reproductor"));
                            rActiva = true;
                            if (vNode != null) {
                                db.putString(vNode, "1");
                            }

                        } catch (Exception e) {
                            AlertDialog.Builder builder6 = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                            builder6.setTitle("No hay reproductores");
                            builder6.setIcon(R.drawable.ic_movie);
                            builder6.setMessage("\nNo hay ningún reproductor que acepte este formato de vídeo.\n")
                                    .setPositiveButton("Cerrar", (dialog6, id6) -> {
                                        dialog6.cancel();
                                    });

                            AlertDialog alert11 = builder6.create();
                            alert11.show();
                        }
                    });
            // The warning is shown only while the activity is alive; otherwise nothing happens,
            // and that includes playback.
            if (activity != null) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    AlertDialog alert11 = builder.create();
                    alert11.show();

                }
            }
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(urlS), "video/" + tipo);

            try {
                startActivity(Intent.createChooser(intent, "Selecciona un Reproductor"));
                rActiva = true;
                if (vNode != null) {
                    db.putString(vNode, "1");
                }

            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                builder.setTitle("No hay reproductores");
                builder.setIcon(R.drawable.ic_movie);
                builder.setMessage("\nNo hay ningún reproductor que acepte este formato de vídeo.\n")
                        .setPositiveButton("Cerrar", (dialog, id) -> {
                            dialog.cancel();

                        });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }
    }

    /**
     * Same pattern for the in-app player: the advertencia2 preference hides the note, and both
     * buttons continue to Goplayer.
     */
    private void advertencia() {
        if(!db.getBoolean("advertencia2", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Rep. CineAtHome");
            builder.setIcon(R.drawable.ic_movie);
            builder.setMessage("Nota: El reproductor de CineAtHome, no siempre soportará todos los formatos de vídeo (algunos no pueden reproducirse, quedan cargando infinitamente),\n\nSe recomienda siempre VLC.")
                    .setPositiveButton("OK", (dialog, id) -> {
                        dialog.dismiss();
                        Goplayer();

                    })
                    .setNegativeButton("No mostrar", (dialog, id) -> {
                        db.putBoolean("advertencia2", true);
                        dialog.dismiss();
                        Goplayer();
                    });
            if (activity != null) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    AlertDialog alert11 = builder.create();
                    alert11.show();

                }
            }
        }else{
            Goplayer();
        }
    }

    /**
     * Returns true only for a non-premium user with isADFHF set, a loaded rewarded ad and App's
     * counter at 12 or more; it then resets the counter to 0 and shows the prompt. Declining still
     * resets the counter, so the next prompt waits for another 12. In every other case it returns
     * false and the tap goes on.
     */
    private boolean checkbonificado(){
        if (pp.equals("null") && app.isADFHF()) {
            if (mRewardedVideoAd.isLoaded()) {

                if(app.getContarBonificado() >= 12){
                    app.setContarBonificado(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                    builder.setIcon(R.mipmap.ic_launcher_foreground);
                    builder.setCancelable(false);
                    builder.setMessage("A continuación saldrá un video publicitario de al rededor de 15-30 segs. de duración, si deseas ayudarnos estarás colaborando con la aplicación y seguir manteniendola.")
                            .setPositiveButton("Ver", (dialog, id) -> {
                                mRewardedVideoAd.show();
                                dialog.cancel();
                            })
                            .setNegativeButton("No", (dialog, id) -> {
                                dialog.cancel();
                            });
                    if (activity != null)
                        builder.create().show();
                    return true;

                }else{
                    return false;
                }

            }
        }
        return false;
    }
    /**
     * Restores viewP 500 ms later, because the setAdapter calls that come before it put the list
     * back at the top.
     */
    private void goPosition(){
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                list.setSelection(viewP);
                Log.d(TAG, "run: GO!");
            }
        }, 500);
    }
    /**
     * Shows a Flashbar message at the bottom for 4 s; nothing is shown once activity has been
     * cleared on detach.
     */
    public void toast(String text) {
        if(activity !=null){
            Flashbar flashbar = new Flashbar.Builder(activity)
                    .gravity(Flashbar.Gravity.BOTTOM)
                    .message(text)
                    .backgroundColorRes(R.color.colorPrimaryDark)

                    .duration(4000)
                    .enterAnimation(FlashAnim.with(activity)
                            .animateBar()
                            .duration(450)
                            .alpha()
                            .overshoot()
                    )

                    .exitAnimation(FlashAnim.with(activity)
                            .animateBar()
                            .duration(400)
                            .accelerateDecelerate()
                    )
                    .build();
            flashbar.show();
        }

    }


    /**
     * Downloads url into Dirpath under the file name given in path using PRDownloader; nameSub is
     * cleared whether the download ends in success or failure, and with no Dirpath only a message
     * is shown.
     */
    public void OnDescargar(String path, String url) {
        if (Dirpath!= null) {
            PRDownloader.download(url, Dirpath, path)
                    .build()
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            nameSub =null;
                            Toast.makeText(getContext(), "Descargado.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            nameSub =null;
                            Toast.makeText(getContext(), "Error con la descarga, intentalo nuevamente.", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            Toast.makeText(getContext(), "No es posible descargar, asegurate de haber proporcionado permisos para la aplicación.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back navigation inside the folder tree. While a gated action is pending it refuses.
     * Otherwise an open menu is closed first; at the starting folder or at the account root it
     * leaves for MainActivity, and elsewhere it lists the parent folder.
     */
    void onback() {
        // The single | still tests all three pending flags; it simply evaluates every operand.
        if (lan || down | rep) {
            toast("Error, cargando, espera...");
        } else {
            if (parentHandle == -1) {
                if(getActivity() != null){
                    getActivity().finish();
                }else {
                    return;
                }
            }
            // An open menu uses up the back press just to close. A closed but visible menu is
            // hidden, and navigation goes on in the same press.
            if (botonP.getVisibility() == View.VISIBLE) {
                if (botonP.isOpened()) {
                    botonP.close(true);
                    return;
                }else{
                    botonP.setVisibility(View.GONE);
                }

            }
            MegaNode parent = megaApi.getParentNode(megaApi.getNodeByHandle(parentHandle));
            // Back at the starting folder, App's isAct decides between leaving at once and asking
            // for confirmation first.
            if (parentHandle == parentsave && activity != null) {
                if(!app.isAct()) {
                    startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                    builder.setTitle("Salir");
                    builder.setIcon(R.drawable.ic_movie);
                    builder.setMessage("\n¿Desea regresar al menú principal?\n")
                            .setPositiveButton("Si", (dialog, id) -> {
                                Intent intent = new Intent(activity, MainActivity.class);
                                startActivity(intent);
                                activity.finish();

                            })
                            .setNegativeButton("No", (dialog, id) -> {
                                dialog.cancel();
                            });
                    builder.create().show();
                }
                return;
            }
            // A null parent, for example when the handle no longer exists, also returns to
            // MainActivity.
            if (parent != null) {
                // A parent of type TYPE_ROOT means this folder sits directly under the account
                // root, so going up leaves the screen instead of listing the root.
                if (parent.getType() == MegaNode.TYPE_ROOT) {
                    startActivity(new Intent(getContext(), MainActivity.class));
                    if(getActivity() != null){
                        getActivity().finish();
                    }
                    return;

                } else {
                    // Going up moves parentHandle to the parent and reloads its children in the
                    // preferred order.
                    parentHandle = parent.getHandle();
                    if (db.getBoolean(getString(R.string.lista_cap), true)) {
                        nodes = megaApi.getChildren(parent, MegaApiJava.ORDER_DEFAULT_DESC);
                    }else{
                        nodes = megaApi.getChildren(parent);
                    }
                    adapter.setNodes(nodes);
                    list.setSelection(0);
                }

            } else {
                startActivity(new Intent(getContext(), MainActivity.class));
                if(getActivity() != null){
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the permission is requested and nothing else
     * happens, so the user has to start the action again. With it, the folder is created if
     * missing and the flow continues to startD or DownTask depending on descargar.
     */
    public void permission_check() {
        if (activity != null) {
            boolean success = false;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                File dir = new File(Dirpath);
                success = dir.exists();
                if (!success) success = dir.mkdirs();
                if (success) {

                    if (descargar) {
                        startD();
                    } else {
                        DownTask();
                    }
                } else {
                    // fall back to the default download folder
                    Dirpath = Environment.getExternalStorageDirectory() + "/Download/CineAtHome/";
                    // The fallback path is saved to rutaD so that startD and later sessions use
                    // it; if even this folder cannot be created, the call ends silently.
                    db.putString("rutaD", Dirpath);
                    dir = new File(Dirpath);
                    success = dir.exists();
                    if (!success) success = dir.mkdirs();
                    if (success) {
                        if (descargar) {
                            startD();
                        } else {
                            DownTask();
                        }
                    }

                }

            } else {
                requestWriteExternalStoragePermission();
            }
        }
    }

    /**
     * Shown when the explicit player could not be started. "Descargar" sets type 1 and descargar
     * false, so permission_check ends in DownTask; the store option tries the market: scheme first
     * and opens the web page if no app handles it.
     */
    private void fVLC() {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Falta VLC");
            builder.setIcon(R.drawable.ic_down);
            builder.setMessage("\nVLC: No instalado en el sistema.\n")
                    .setPositiveButton("Descargar", (dialog, id) -> {
                        dialog.dismiss();
                        type = 1;
                        descargar = false;
                        permission_check();
                    })
                    .setNegativeButton("Ir a la Play Store", (dialog, id) -> {
                        // ActivityNotFoundException means no store app handles market: links, so
                        // the same listing is opened as a web URL.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=org.videolan.vlc")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=org.videolan.vlc")));
                        }
                    }).setNeutralButton("Cancelar", (dialog, id) -> {
                dialog.dismiss();

            });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }


    /**
     * Same as fVLC for the player package that goR tries second, using type 2 for DownTask.
     */
    private void fMX() {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Falta MX Player");
            builder.setIcon(R.drawable.ic_down);
            builder.setMessage("\nMX Player: No instalado en el sistema.\n")
                    .setPositiveButton("Descargar", (dialog, id) -> {
                        dialog.dismiss();
                        type = 2;
                        descargar = false;
                        permission_check();
                    })
                    .setNegativeButton("Ir a la Play Store", (dialog, id) -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                        }
                    }).setNeutralButton("Cancelar", (dialog, id) -> {
                dialog.dismiss();

            });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }


    /**
     * Offers only the store page for the casting package used by option 2 of goL; there is no
     * direct-download choice.
     */
    private void fwebvideo() {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Falta Web Video Caster");
            builder.setIcon(R.drawable.ic_down);
            builder.setMessage("\nWeb Video Caster: No instalado en el sistema.\n")
                    .setPositiveButton("Ir a la Play Store", (dialog, id) -> {
                        dialog.dismiss();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.instantbits.cast.webvideo")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo")));
                        }
                    }).setNegativeButton("Cancelar", (dialog, id) -> {
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }


    /**
     * Starts a gated download: it shows the spinner, sets down, and starts the loop, which later
     * ends in goD through fixRun.
     */
    private void autoD() {
        loading.setVisibility(View.VISIBLE);
        down = true;
        mStartFix();
    }


    /**
     * Gated playback: rep is later turned into goR by fixRun.
     */
    private void autoR() {
        loading.setVisibility(View.VISIBLE);
        rep = true;
        mStartFix();
    }


    /**
     * Gated casting: lan is later turned into goL by fixRun.
     */
    private void autoL() {
        loading.setVisibility(View.VISIBLE);
        lan = true;
        mStartFix();
    }

    /**
     * Plays urlS with the player chosen in App's settings: the explicit external component, the
     * system chooser, or the pair of packages tried in order. With no choice set, it asks the
     * user. Each success marks vNode as played in TinyDB and sets the adapter again so the list
     * rebinds.
     */
    public void goR() {
        if (context != null && activity != null) {
            // The play is counted in App, and the loop and all pending flags are cleared before
            // anything is launched.
            app.setContarplays();
            app.setSerie(false);
            mStopFix();

            disable();
            String tipo = MimeTypeMap.getFileExtensionFromUrl(urlS);
            // App's player settings are checked in a fixed order: VLCon, then Otroon, then MXon,
            // and then the picker dialog.
            if (app.VLCon()) {
                try {
                    String[] res = urlS.split(":");
                    String url = res[0] + ":" + res[1] + ":" + app.getPuerto() + "/" + vNode.replaceAll("\\s", "").replaceAll("[^a-zA-Z0-9.]+", "");
                    log("URL PLAY VLC: "+url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndTypeAndNormalize(Uri.parse(url), "video/" + tipo);
                    intent.putExtra("title", vNode);
                    intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                    // The explicit ComponentName makes startActivityForResult throw when that
                    // player is not installed, which is what leads to the install dialog.
                    startActivityForResult(intent, 42);
                    rActiva = true;
                    db.putString(vNode, "1");
                    if(nodes != null) {
                        list.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    fVLC();
                }
            } else {
                // Otroon sends playback through the system chooser together with its format
                // warning.
                if(app.Otroon()){
                    advertencia2();
                }else {
                    if (app.MXon()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(urlS), "video/" + tipo);
                        // The paid package is tried first and then the free one; the install
                        // dialog appears only when both fail to start.
                        intent.setPackage("com.mxtech.videoplayer.pro");

                        try {
                            startActivity(intent);
                            rActiva = true;
                            if (vNode != null) {
                                db.putString(vNode, "1");
                            }
                            if(nodes != null) {
                                list.setAdapter(adapter);
                            }
                        } catch (Exception e) {
                            intent.setPackage("com.mxtech.videoplayer.ad");
                            try {
                                startActivity(intent);
                                rActiva = true;
                                if (vNode != null) {
                                    db.putString(vNode, "1");
                                }
                                if(nodes != null) {
                                    list.setAdapter(adapter);
                                }
                            } catch (Exception ex) {
                                fMX();
                            }
                        }

                    } else {

                        // Choice index 0 leads to the in-app player through advertencia, 1 to the
                        // explicit external player, 2 to the package pair, and 3 to the system
                        // chooser through advertencia2. The dialog cannot be cancelled and closes
                        // after any choice.
                        String[] repc = {"CineAtHome", "VLC (Recomendado)", "Player MX", "Otro (No recomendado)"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                        builder.setTitle("Selecciona el reproductor");
                        builder.setCancelable(false);
                        builder.setIcon(R.drawable.ic_movie);
                        builder.setSingleChoiceItems(repc, -1, (dialog, which) -> {
                            log("ONCLICK???: " + which);
                            if (repc[which].equals(repc[0])) {
                                advertencia();
                            }
                            if (repc[which].equals(repc[1])) {
                                try {
                                    String[] res = urlS.split(":");
                                    String url = res[0] + ":" + res[1] + ":" + app.getPuerto() + "/" + vNode.replaceAll("\\s", "").replaceAll("[^a-zA-Z0-9.]+", "");
                                    log("URL PLAY VLC: "+url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndTypeAndNormalize(Uri.parse(url), "video/" + tipo);
                                    intent.putExtra("title", vNode);
                                    intent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                                    startActivityForResult(intent, 42);
                                    rActiva = true;
                                    db.putString(vNode, "1");
                                    if(nodes != null) {
                                        list.setAdapter(adapter);

                                    }
                                } catch (Exception e) {
                                    fVLC();
                                }
                            } else {
                                if (repc[which].equals(repc[2])) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(urlS), "video/" + tipo);
                                    intent.setPackage("com.mxtech.videoplayer.pro");
                                    try {
                                        startActivity(intent);
                                        rActiva = true;
                                        if (vNode != null) {
                                            db.putString(vNode, "1");
                                        }
                                        if(nodes != null) {
                                            list.setAdapter(adapter);
                                        }
                                    } catch (Exception e) {
                                        intent.setPackage("com.mxtech.videoplayer.ad");
                                        try {
                                            startActivity(intent);
                                            rActiva = true;
                                            if (vNode != null) {
                                                db.putString(vNode, "1");
                                            }
                                            if(nodes != null) {
                                                list.setAdapter(adapter);
                                            }
                                        } catch (Exception ex) {
                                            fMX();
                                        }
                                    }
                                } else {
                                    if (repc[which].equals(repc[3])) {
                                        advertencia2();
                                    }
                                }
                            }
                            dialog.dismiss();
                        });

                        if (activity != null) {
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                AlertDialog alert11 = builder.create();
                                alert11.show();

                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Starts ExoPlayerActivity on urlS; an avi or mkv extension, in any letter case, is refused
     * with a message instead.
     */
    private void Goplayer(){
        if(activity != null) {
            String tipo = MimeTypeMap.getFileExtensionFromUrl(urlS);
            mStopFix();
            // The extension comes from urlS; an unrecognised one still reaches the player.
            if (tipo.equalsIgnoreCase("avi") || tipo.equalsIgnoreCase("mkv")) {
                toast("Error, formato no compatible para reproductor CineAtHome intentalo con VLC");

            } else {
                startActivity(ExoPlayerActivity.getStartIntent(activity, String.valueOf(Uri.parse(urlS))));
                rActiva = true;
                db.putString(vNode, "1");
                if(nodes != null) {
                    list.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Start of a download, reached after the ad gate or directly. It resets the gate, counts the
     * action in App, and sets descargar so that permission_check ends in startD.
     */
    private void goD() {
        if (activity != null) {
            mStopFix();
            disable();
            app.setContarplays();
            descargar = true;
            permission_check();
        }
    }

    /**
     * Starts the foreground DownloadService for the node held in App, passing its handle, its size
     * and the folder path, with no URL. It marks vNode with "2" and hides the spinner if a gated
     * download was pending; if App holds no node, the user is told that the file is damaged.
     */
    void startD() {
        if (context != null) {
            app.setSerie(true);
            // down is already cleared by goD's disable() on the normal path; this check covers a
            // direct call while it is still set.
            if (down) {
                down = false;
                loading.setVisibility(View.GONE);
            }

            if (vNode != null) {
                db.putString(vNode, "2");
            }

            if (nodes != null) {
                list.setAdapter(adapter);
                goPosition();
            }

            // Dirpath is read again from rutaD, which permission_check updates when it falls back
            // to the default folder.
            Dirpath = db.getString("rutaD", Environment.getExternalStorageDirectory() + "/Download/CineAtHome/");
            if (app.getH() != null) {
                // The service receives the node's handle and size rather than a URL, which is why
                // EXTRA_URL is null.
                Intent service = new Intent(context, DownloadService.class);
                service.putExtra(DownloadService.EXTRA_HASH, app.getH().getHandle());
                service.putExtra(DownloadService.EXTRA_URL, (String) null);
                service.putExtra(DownloadService.EXTRA_SIZE, app.getH().getSize());
                service.putExtra(DownloadService.EXTRA_PATH, Dirpath);
                ContextCompat.startForegroundService(context, service);
                toast("Iniciando descarga, revisa la barra de notificación.");

            } else {
                Toast.makeText(activity, "Error! archivo dañado en el servidor, contacta a nuestro soporte para solucionarlo.", Toast.LENGTH_LONG).show();
            }

        }
    }

    private void goL() {
        if (context != null && activity != null) {
            disable();
            mStopFix();
            app.setContarplays();
            app.setSerie(false);
            String tipo = MimeTypeMap.getFileExtensionFromUrl(urlS);
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = null;
            if(wm != null){
                wifiInfo = wm.getConnectionInfo();
            }
            String ipAddress = Formatter.formatIpAddress(wifiInfo != null ? wifiInfo.getIpAddress() : 0); //devuelve la ipaddress del dispositivo..
            if(ipAddress != null) {
                if (ipAddress.equals("0.0.0.0")) {
                    Toast.makeText(activity, "Error, No estas bajo conexión WI-FI", Toast.LENGTH_LONG).show();
                    return;
                }
                ipAddress2 = "http://" + ipAddress + ":" + app.getPuerto() + "/" + "v." + tipo;

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                builder.setTitle("Lanzar Reproducción");
                builder.setIcon(R.drawable.ic_movie);
                builder.setMessage("Qué método usar:\n\n1. CineAtHome: Usar el servicio de Streaming (URL generado) para transmitir a otras pantallas ya sea TV (no todas soportan el URL Streaming por CineAtHome) o PC (el ideal para transmitir a Ordenadores)\n\n2. Web Video Caster: Aplicación externa (GRATUITA) que soporta la mayoría de dispositivos de Tv, sea Chromecast/DLNA/Smart TV/+...\n\n")
                        .setPositiveButton("1.", (dialog, id) -> {
                            if (vNode != null) {
                                db.putString(vNode, "1");
                            }
                            if(nodes != null) {
                                list.setAdapter(adapter);
                                goPosition();

                            }
                            app.setLanzar(true);
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                            builder4.setTitle("Lanzamiento Completado!");
                            builder4.setIcon(R.drawable.ic_movie);
                            builder4.setMessage("Tu URL para acceder a la reproducción desde cualquier dispositivo 'DENTRO DE LA MISMA RED WIFI' es:\n\n"+ipAddress2+"\n\nEsta dirección es un Streaming que se genera por CineAtHome, por consiguiente cualquier dispositivo que pueda reproducir formatos de videos y se encuentre dentro de la misma red WIFI podrá acceder.\n\nPara TV:\n1. Asegurarse si el TV dispone de navegador en internet.\n2. Editar donde ingresas la URL.\n3. Ingresar: \n"+ipAddress2+"\n\nPara reproducir en el Ordenador/PC usando el VLC:\n\n1. Abrir VLC\n2. Ubicarse en la pestaña 'MEDIO'\n3. Seguidamente en 'Abrir Ubicación de red' o también puede ser 'Abrir Medio > Red'\n4. Introducir la URL generada.")
                                    .setPositiveButton("ok", (dialog2, id3) -> {
                                        dialog2.cancel();
                                    });

                            builder4.create().show();

                        })
                        .setNegativeButton("2.", (dialog, id) -> {
                            // Any exception in building the URL or starting the casting package,
                            // for example a null vNode or a missing app, leads to the store
                            // prompt.
                            try {
                                String[] res = urlS.split(":");
                                String url = res[0] + ":" + res[1] + ":" + app.getPuerto() + "/" + vNode.replaceAll("\\s", "").replaceAll("[^a-zA-Z0-9.]+", "");
                                log("FINAL URL: "+ url);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "video/" + tipo);
                                intent.setPackage("com.instantbits.cast.webvideo");
                                startActivity(intent);
                                if (vNode != null) {
                                    db.putString(vNode, "1");
                                }
                                if(nodes != null) {
                                    list.setAdapter(adapter);
                                    goPosition();
                                }
                            } catch (Exception e) {
                                fwebvideo();
                            }
                        }).setNeutralButton("Cerrar", (dialog, id) -> {
                    dialog.cancel();

                });

                builder.create().show();

            } else {
                Toast.makeText(activity, "Error, se ha producido un error al tratar de obtener la información, por favor contactar al Soporte.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Download button: it hides the menu, resets the gate and starts the streaming service.
     * Non-premium users with isADFHF go through the ad loop, which starts 500 ms after mHandler is
     * cleared; everyone else downloads at once. It does not check urlS, because the download uses
     * the node held in App.
     */
    public void Down() {
        disable();
        createservice();
        botonP.close(true);
        botonP.setVisibility(View.GONE);
        // Clearing mHandler first makes sure that autoD starts exactly one checker loop.
        if (pp.equals("null") && (app.isADFHF())) {
            mHandler.removeCallbacksAndMessages(null);
            toast("Preparando descarga, espera por favor...");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    autoD();
                }
            }, 500);
        } else {
            goD();
        }
    }

    private void resetenlace(){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme));
        builder.setTitle("Generando");
        builder.setIcon(R.drawable.ic_info);
        builder.setCancelable(false);
        builder.setMessage("Se está generando el enlace, por favor espera.")
                .setNegativeButton("Reiniciar", (dialog, id) -> {
                    dialog.cancel();

                })
                .setPositiveButton("Entendido.", (dialog, id) -> {
                    dialog.dismiss();

                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    /**
     * Play button: it needs urlS, applies HTTPS-only mode again when fixOn is set, then either
     * gates playback behind the ad loop or calls goR directly, following the same rule as Down.
     */
    private void Rep() {
        if (urlS == null) {
            Toast.makeText(getContext(), "No es posible obtener el URL del video, prueba cambiando el puerto en Ajustes > Puerto", Toast.LENGTH_LONG).show();
            return;
        }
        // HTTPS-only mode is applied again here as well, because playback uses the SDK's
        // connection.
        if (app.fixOn()) {
            if (!megaApi.usingHttpsOnly())
                megaApi.useHttpsOnly(true);
        }
        botonP.close(true);
        botonP.setVisibility(View.GONE);
        disable();
        createservice();
        if (pp.equals("null") && (app.isADFHF())) {
            mHandler.removeCallbacksAndMessages(null);
            toast("Preparando Reproducción, espera por favor...");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    autoR();
                }
            }, 500);
        } else {
            goR();
        }
    }

    /**
     * Cast button: the same checks and gating as Rep, ending in goL.
     */
    public void Lan() {
        if (app.fixOn()) {
            if (!megaApi.usingHttpsOnly())
                megaApi.useHttpsOnly(true);
        }
        botonP.close(true);
        botonP.setVisibility(View.GONE);
        // Unlike Rep, the menu is already hidden when this check fails, so the user must tap the
        // file again to retry.
        if (urlS == null) {
            Toast.makeText(getContext(), "No es posible obtener el URL del video, prueba cambiando el puerto en Ajustes > Puerto.", Toast.LENGTH_LONG).show();
            return;
        }

        disable();
        createservice();
        if (pp.equals("null") && (app.isADFHF())) {
            mHandler.removeCallbacksAndMessages(null);
            toast("Preparando Lanzamiento, espera por favor...");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    autoL();
                }
            }, 500);
        } else {
            goL();
        }
    }
    /**
     * Clears the ad counters and every pending and go flag; count goes back to 0, so each new
     * action needs its full quota of ads again, and the spinner is hidden.
     */
    public void disable(){
        failAd = 0;
        count = 0;
        error = 0;
        rep = false;
        down = false;
        lan = false;
        goRrun = false;
        goDrun = false;
        goLrun = false;
        if(loading.getVisibility()==View.VISIBLE){
            loading.setVisibility(View.GONE);
        }
    }


    public void showblock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme));
        builder.setTitle("Adblock! - No se pueden cargar anuncios");
        builder.setIcon(R.drawable.ic_info);
        builder.setCancelable(false);
        builder.setMessage("Esta es una aplicación gratuita, que ha tenido un gran esfuerzo, tiempo y dedicación para su desarrollo, le pedimos amablemente que considere nuestro trabajo y tiempo dedicado para esta app. Otra manera de evitar este mensaje es obteniendo un codigo premium.\n\nCausas del motivo de este mensaje:\n1. Tu teléfono tiene instalado algún tipo de aplicación de bloqueos de anuncios.\n\n2.Tu teléfono esta ROOTEADO y han incluido una lista negra de urls de anuncios que se encuentra en: '/etc/hosts'\n\nAl haber aceptado nuestros términos y condiciones, has aceptado el despliegue de anuncios.")
                .setPositiveButton("Ententido", (dialog, id) -> {
                    dialog.cancel();

                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    /**
     * Requests WRITE_EXTERNAL_STORAGE on the host activity with code 1001 in both branches,
     * whether or not it is already granted.
     */
    private void requestWriteExternalStoragePermission() {
        if (activity != null) {

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Starts a DownloadApk for the player that type selects; any type other than 1, 2 or 3 does
     * nothing.
     */
    void DownTask() {
        if (type == 1) {
            new DownloadApk(activity, "CineAtHome.vlc", "https://downloads.example/org.videolan.vlc.apk");

        }
        if (type == 2) {
            new DownloadApk(activity, "CineAtHome.mx", "https://downloads.example/com.mxtech.videoplayer.ad.apk");
        }
        if (type == 3) {
            new DownloadApk(activity, "CineAtHome.adm", "https://downloads.example/ADM_Pro.apk");
        }
    }


    /**
     * Global SDK callback. It returns early after detach, when db is null, or for a null update
     * list. Otherwise it reloads the current folder's children in the preferred order: a non-empty
     * result updates the adapter and clears back, while null or empty sets back so that onResume
     * leaves the screen.
     */
    @Override
    public void onNodesUpdate(MegaApiJava api, ArrayList<MegaNode> nodeList) {
        if (db == null || nodeList == null) {
            log("onnodeupdate null");
            return;
        }

        // With parentHandle at -1 there is no listed folder to reload, so the update is ignored.
        if (parentHandle != -1) {

            log("OnnodesUpdate Temps" );

            if (db.getBoolean(getString(R.string.lista_cap), true)) {
                nodes = megaApi.getChildren(megaApi.getNodeByHandle(parentHandle), MegaApiJava.ORDER_DEFAULT_DESC);
            }else {
                nodes = megaApi.getChildren(megaApi.getNodeByHandle(parentHandle));
            }
            // An empty child list is treated like a missing folder, so a folder that has emptied
            // also sends the user back.
            if(nodes!=null){
                if(!nodes.isEmpty()){
                    adapter.setNodes(nodes);
                    back=false;
                }else{
                    back=true;
                }

            }else{
                back=true;
            }
        }
    }


    /**
     * The remaining SDK request, transfer and global callbacks are required by the listener
     * interfaces and do nothing here.
     */
    @Override
    public void onAccountUpdate(MegaApiJava api) {

    }

    @Override
    public void onContactRequestsUpdate(MegaApiJava api, ArrayList<MegaContactRequest> requests) {

    }

    @Override
    public void onReloadNeeded(MegaApiJava api) {

    }

    @Override
    public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {

    }

    @Override
    public void onUsersUpdate(MegaApiJava api, ArrayList<MegaUser> users) {

    }

    @Override
    public void onEvent(MegaApiJava api, MegaEvent event) {

    }

    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {

    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {

    }


    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {

    }

    @Override
    public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {

    }

    @Override
    public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
        return false;
    }


    @Override
    public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {

    }

    @Override
    public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {

    }

    @Override
    public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {

    }

    @Override
    public void onUserAlertsUpdate(MegaApiJava api, ArrayList<MegaUserAlert> userAlerts) {

    }


    /**
     * Sends each floating-menu button to its action by view id; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.m_play:
                Rep();
                break;
            case R.id.m_down:
                Down();
                break;
            case R.id.m_report:
                report();
                break;
            case R.id.m_lanzar:
                Lan();
                break;

        }
    }

    /**
     * Clears App's serie flag, which startD sets, and starts the foreground StreamingService
     * unless App reports it is already running, so repeated actions do not start it twice.
     */
    private void createservice() {
        app.setSerie(false);
        if(!app.isStreamingservice()){
            if(context != null){
                Intent service = new Intent(context, StreamingService.class);
                ContextCompat.startForegroundService(context, service);

            }
        }
    }

    /**
     * Report dialog in two steps. The description must be longer than 5 characters. The subject
     * includes the current node's name, or a fixed subject if reading it throws, for example when
     * App holds no node. With no mail app, a message is shown instead.
     */
    public void report() {
        if (activity != null) {
            final EditText input = new EditText(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
            builder.setTitle("Enviar Falla");
            builder.setCancelable(false);
            builder.setIcon(R.drawable.m_report);
            builder.setMessage("Solo envia el reporte sí no funciona (no carga / no se puede descargar)\n\nNO APLICA Y SE IGNORA CUALQUIER REPORTE QUE CONTENGA:\n\n1. Si el video se para (esto depende de tu conexion a internet.).\n\n2. No tiene audio (se debe de usar VLC.).")
                    .setPositiveButton("Reportar", (dialog, id) -> {
                        dialog.dismiss();
                        AlertDialog.Builder builder5 = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppTheme));
                        builder5.setTitle("Qué error/inconveniente presentas?");
                        builder5.setCancelable(false);
                        builder5.setIcon(R.drawable.m_report);
                        builder5.setMessage("Por favor describe lo que presentas, según lo que proporciones nos pondremos en contacto contigo lo más pronto posible.\n\n")
                                .setView(input)
                                .setPositiveButton("Enviar", (dialog14, id14) -> {
                                    dialog14.dismiss();
                                    // Five characters or fewer count as no description; the dialog
                                    // closes and the user has to open it again.
                                    if (input.getText().length() <= 5) {
                                        toast("Error!, debes de describir tu problema y/o incoveniente.");
                                        return;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "soporte@mail.example", null));
                                    try {
                                        // getH() may return null, so reading the name is wrapped
                                        // in a try that falls back to the fixed subject.
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Reportar Video: " + app.getH().getName() + " V: 1.0.0");
                                        intent.putExtra(Intent.EXTRA_TEXT, "Report: " + input.getText());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        intent.putExtra(Intent.EXTRA_SUBJECT, "Reportar Video getH Null V: 1.0.0");
                                        intent.putExtra(Intent.EXTRA_TEXT, "Report: " + input.getText());
                                    }
                                    try {
                                        startActivity(Intent.createChooser(intent, "Donde enviar..."));
                                    } catch (Exception e) {
                                        toast("Error! ningún email instalado.");
                                    }
                                })
                                .setNegativeButton("Cancelar", (dialog13, id13) -> {
                                    dialog13.dismiss();
                                });
                        if (activity != null) {
                            AlertDialog alert111 = builder5.create();
                            alert111.show();
                        }
                    })
                    .setNegativeButton("Cancelar", (dialog, id) -> {
                        dialog.dismiss();
                    });
            if (activity != null) {
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        }
    }

    /**
     * Stops the loop while a gated action is pending; onResume restarts it 500 ms after the
     * return.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (lan || down | rep) {
            mStopFix();
        }
    }

    /**
     * Stopping the loop, pausing the rewarded ad and clearing vista together leave the ad gate
     * idle while the fragment is away.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (lan || down | rep) {
            mStopFix();
        }
        if(mRewardedVideoAd != null)
            if(activity != null)
                mRewardedVideoAd.pause(activity);
        vista = false;

    }

    /**
     * Loads the rewarded ad for a non-premium user with isADFHF set, unless one is already loaded;
     * failures come back through onRewardedVideoAdFailedToLoad.
     */
    private void loadB(){
        if(pp.equals("null") &&  (app.isADFHF())) {
            if (!mRewardedVideoAd.isLoaded()) {
                log("cargando bonificado...");
                mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", request);
            }
        }
    }
    @Override
    public void onRewardedVideoAdLoaded() {
        log("bonificado cargado");
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    /**
     * Adds the reward amount to the stored "salt" total; both branches give the same sum: 10
     * stored plus a reward of 5 stores 15, and 0 stored plus 5 stores 5.
     */
    @Override
    public void onRewarded(RewardItem item) {
        toast("¡Gracias!");
        int v = db.getInt("salt", 0);
        if(v != 0){
            int am = item.getAmount();
            int igual = am + v;
            db.putInt("salt", igual);

        }else{
            int am = item.getAmount();
            db.putInt("salt", am);
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * Retries the load on each failure while err is 5 or less; err is never reset in this class,
     * so there are at most five retries per fragment instance.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        err++;
        if(err <= 5){
            loadB();
        }
        log("bonificado error");
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
