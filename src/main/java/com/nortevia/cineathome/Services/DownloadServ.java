/*
 * A started Service that downloads one file at a time with PRDownloader and shows its progress in
 * a foreground notification. Intents with an action cancel, pause, resume or open the main screen,
 * and any other intent with URL and NAME extras starts a download into Dirpath and takes Wi-Fi and
 * wake locks. The progress listener stores the latest Progress in p, and a Handler loop reads it
 * every second to rebuild the notification. Completion posts a separate final notification. Errors
 * restart the download a limited number of times. Both paths end in cancel(), which clears the App
 * flags, releases the locks and stops the service.
 */
package com.nortevia.cineathome.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.MainActivity;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.utils.Constants;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaNode;

public class DownloadServ extends Service {

    public static String EXTRA_HASH = "DOCUMENT_HASH";
    public static String ACTION_CANCEL = "CANCEL_DOWNLOAD";
    public static String ACTION_PAUSE = "PAUSE_DOWNLOAD";
    public static String ACTION_RESUME = "RESUME_DOWNLOAD";
    public static String ACTION_SHOW = "SHOW_DOWNLOAD";
    public static String NAME = "NAME";
    public static String URL = "URL";
    /**
     * Static and overwritten by every startd call with the id PRDownloader returns; pause, resume
     * and cancel act only on that most recent id.
     */
    public static int idDown = 1; // id para el request
    File currentFile;
    File currentDir;
    MegaNode currentDocument;
    MegaApiAndroid megaApi;
    MegaApiAndroid megaApiFolder;
    HashMap<Long, Uri> storeToAdvacedDevices;
    PowerManager.WakeLock wl;
    WifiManager.WifiLock lock;
    TinyDB db;
    private NotificationManager mNotificationManager;
    boolean canceled;
    MegaNode offlineNode;
    String url;
    String name;
    String urlS;
    /**
     * Written by the progress listener and read by updateProgressNotification; while it is null
     * the notification shows "0/0" and 0 percent.
     */
    Progress p;
    PRDownloader prDownloader;
    /**
     * The first refresh calls startForeground and later ones only post an update; cancel() resets
     * it so a new run starts in the foreground again.
     */
    private boolean isForeground = false;
    private Notification.Builder mBuilder;
    private NotificationCompat.Builder mBuilderCompat;
    private Handler mHandler;
    String Dirpath;
    ArrayList<Intent> pendingIntents = new ArrayList<>();
    int transfersCount = 0;
    private int notificationId = Constants.NOTIFICATION_DOWNLOAD;
    private int notificationIdFinal = Constants.NOTIFICATION_DOWNLOAD_FINAL;
    String message;
    String info;
    boolean isLoggingIn = false;
    App app;
    boolean act = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressLint({"NewApi", "UseSparseArrays", "InvalidWakeLockTag"})
    public void onCreate() {

        super.onCreate();

        log("onCreate");

        app = (App) getApplication();
        db = new TinyDB(getApplicationContext());
        // Download directory read from TinyDB under "rutaD", with the external storage
        // Download/CineAtHome folder as the default.
        Dirpath = db.getString("rutaD", Environment.getExternalStorageDirectory() + "/Download/CineAtHome/");

        mHandler = new Handler();

        isForeground = false;

        canceled = false;
        storeToAdvacedDevices = new HashMap<>();

        WifiManager wm = (WifiManager) getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wm != null){
            // The locks are only created here; onHandleIntent acquires them and cancel or
            // onDestroy releases them.
            lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CineDownloadServiceWifiLock");
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if(pm != null){
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CineDownloadServicePowerLock");
        }

        mBuilder = new Notification.Builder(this);
        mBuilderCompat = new NotificationCompat.Builder(getApplicationContext(), "ServiceChannelDown");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        log("DownloadServ!!! is running.");

        // Puts the service in the foreground with a 0 percent notification before any command is
        // handled.
        updateProgressNotification();
    }


    /**
     * Repeats most of cancel() and then calls it; the isHeld checks turn a second release into a
     * no-op.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        log("onDestroy");

        if (lock != null && lock.isHeld()) {

            try{

                lock.release();

            } catch(Exception ex) {}

        }

        if (wl != null && wl.isHeld()) {

            try {

                wl.release();

            } catch(Exception ex) {}

        }

        stopRepeatingTask();
        PRDownloader.cancel(idDown);
        app.setDirectdown(false);
        cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log("onStartCommand");
        message = "CineAtHome";
        // Each command clears the cancelled state, so a new download can start after an earlier
        // cancel.
        canceled = false;

        if (intent == null) {
            log("intent==null");
            // START_NOT_STICKY on every path means the system does not restart the service after
            // killing it.
            return START_NOT_STICKY;
        }

        if (intent.getAction() != null) {

            if (intent.getAction().equals(ACTION_CANCEL)) {
                log("Cancel intent");
                canceled = true;
                cancel();
                return START_NOT_STICKY;
            }else if(intent.getAction().equals(ACTION_PAUSE)){
                log("Pause intent");
                PRDownloader.pause(idDown);
                stopRepeatingTask();
                return START_NOT_STICKY;
            }else if(intent.getAction().equals(ACTION_RESUME)){
                log("Resume intent");
                PRDownloader.resume(idDown); // its start-or-resume listener starts the refresh again
                return START_NOT_STICKY;
            }
            else if(intent.getAction().equals(ACTION_SHOW)){
                log("SHOW intent");
                Intent intentMain = new Intent(this, MainActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentMain);
                return START_NOT_STICKY;
            }
        }

        // Intents with no action or an unknown action reach here, and only those with both extras
        // start a download.
        onHandleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread from onStartCommand; the transfer itself happens through
     * PRDownloader's callbacks.
     */
    protected void onHandleIntent(Intent intent) {

        log("onHandleIntent");

        String url = intent.getStringExtra(URL);
        String name = intent.getStringExtra(NAME);
        if ((url != null) && (name!=null)) {
            log("PREPARANDO DESCARGA!! " + url+"\n\nName: "+name);
            message = name;
            this.name = name;
            this.url = url;

            startd(this.url, this.name);
        }

        // The locks are taken even when the extras are missing; the wake lock ends by itself after
        // ten minutes, but the Wi-Fi lock is held until cancel() or onDestroy.
        if(!wl.isHeld()){
            wl.acquire(10*60*1000L /*10 minutes*/);
        }

        if(!lock.isHeld()){
            lock.acquire();
        }
    }

    /**
     * Builds and starts a request for url into Dirpath under name, and stores its id in idDown for
     * later pause, resume and cancel calls.
     */
    private void startd(final String url, final String name) {

        idDown  = PRDownloader.download(url, Dirpath, name)
                .build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        log("INICIADO!!");
                        startRepeatingTask();
                        // Marks the download as active; onError restarts only while this flag is
                        // set, so a download cleared by cancel() is not restarted.
                        app.setDirectdown(true);
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        p = progress;
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        stopRepeatingTask();
                        showCompleteNotification();
                        log("COMPLETE DESCARGA!!!");
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        log("ERROR DE DESCARGA, reintentando: "+ error.toString());
                        stopRepeatingTask();
                        // countError goes from 0 to 3 before each restart, which allows four
                        // restarts; the fifth error calls cancel(), which also sets the count back
                        // to 0.
                        if (app.isDirectdown()) {
                            if (countError <= 3) {
                                countError++;
                                startd(url, name);
                            } else {
                                cancel();
                            }
                        }
                    }
                });
    }

    /**
     * The first refresh runs one interval after the start, and each run then schedules the next.
     */
    void startRepeatingTask() {
        mHandler.postDelayed(mStatusChecker, mInterval);
    }

    void stopRepeatingTask() {
        // Passing null removes every pending post on mHandler, and the only thing ever posted
        // there is mStatusChecker.
        mHandler.removeCallbacksAndMessages(null);
    }

    private int mInterval = 1000; // 1 second
    int countError = 0;

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                log("UPDATEEEEEEEE!!!! PROGRESSS");
                updateProgressNotification();
            } finally {
                // Rescheduling in finally keeps the loop running even when a refresh throws.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    @SuppressLint("NewApi")
    private void updateProgressNotification() {

        int progressPercent;

        if (p != null) {
            // For example 3000000 of 12000000 bytes gives 0.25 * 100 = 25 percent; a total of 0
            // with 0 current bytes gives NaN, which Math.round turns into 0.
            progressPercent = (int) Math.round((double) p.currentBytes / (double) p.totalBytes * 100);
            info = Util.getProgressSize(this, p.currentBytes, p.totalBytes);
        }else{
            info = "0/0";
            progressPercent = 0;
        }

        Util.getSpeedString(TrafficStats.getTotalRxBytes());

        Intent notIntent = new Intent(this, MainActivity.class);
        notIntent.putExtra("CANCELD", true);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notIntent.setAction(ACTION_SHOW);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on every tick; a tap opens MainActivity with ACTION_SHOW.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        // From Android 8 the compat builder is used with the "ServiceChannelDown" channel; older
        // releases use the platform builder, with setContentInfo before Android 7 and a
        // RemoteViews layout before Ice Cream Sandwich.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, "ServiceChannelDown")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(message)
                    .setContentText("Toca para más info...")
                    .setSubText(info)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, progressPercent, false)
                    .build();
        }else{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                notification = mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setProgress(100, progressPercent, false)
                        .setContentIntent(pendingIntent).setOngoing(true).setContentTitle(message).setSubText(info)
                        .setContentText("Toca para más info...").setOnlyAlertOnce(true)
                        .build();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

                notification = mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setProgress(100, progressPercent, false)
                        .setContentIntent(pendingIntent).setOngoing(true).setContentTitle(message).setContentInfo(info)
                        .setContentText("Toca para más info...").setOnlyAlertOnce(true)
                        .getNotification();

            } else {

                notification = new Notification(android.R.drawable.stat_sys_download, null, 1);
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
                notification.contentIntent = pendingIntent;
                notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.stat_sys_download);
                notification.contentView.setTextViewText(R.id.status_text, message);
                notification.contentView.setTextViewText(R.id.progress_text, info);
                notification.contentView.setProgressBar(R.id.status_progress, 100, progressPercent, false);
            }
        }

        // If startForeground throws, isForeground stays false and the next tick tries again
        // instead of posting a plain update.
        if(!isForeground){
            log("starting foreground!");
            try {
                startForeground(notificationId, notification);
                isForeground = true;

            }
            catch (Exception ex) {
                isForeground = false;
                log("ERROR STARTING FOREGROUND: " + ex.toString());
            }

        }else{
                mNotificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Uses notificationIdFinal so that cancel(), which removes notificationId, leaves this one
     * showing; info holds the size text from the last refresh.
     */
    private void showCompleteNotification() {

        log("showCompleteNotification 0");

        mBuilderCompat
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .setTicker("¡Completado!")
                .setContentTitle("¡Completado!")
                .setContentText(info)
                .setOngoing(false);

        mNotificationManager.notify(notificationIdFinal, mBuilderCompat.build());
        cancel();
    }

    /**
     * Shared by user cancel, completion, too many errors and onDestroy; stopSelf leads to a later
     * onDestroy, which calls this again harmlessly.
     */
    private void cancel() {
        log("cancel");
        countError = 0;
        app.setDirectdown(false);
        app.setStreamingservice(false);
        canceled = true;
        isForeground = false;

        if(lock!=null && lock.isHeld()){
            try {
                lock.release();
            } catch(Exception ex) {}
        }

        if(wl!= null && wl.isHeld()){
            try {
                wl.release();
            } catch(Exception ex) {}
        }

        // Removes the ongoing notification; stopping the refresh loop in the same main-thread call
        // keeps a tick from posting it again.
        stopForeground(true);
        mNotificationManager.cancel(notificationId);
        stopSelf();  // stop ourselves if we're already running
        stopRepeatingTask();
        PRDownloader.cancel(idDown);
    }

    /**
     * Does nothing, so every log call in the service has no effect.
     */
    public static void log(String string) {}
}
