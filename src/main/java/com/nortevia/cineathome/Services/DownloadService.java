/*
 * Downloads cloud nodes into local folders as a foreground service. Each start intent names a node
 * handle, a size and a folder. onStartCommand posts the progress notification, which also puts the
 * service in the foreground, then counts the download in pending and starts the transfer with this
 * service as listener. Transfer callbacks update that single progress notification.
 * onTransferFinish records a success in TinyDB, posts a separate final notification and calls
 * stopIfIdle, which stops the service once pending reaches zero.
 */
package com.nortevia.cineathome.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.Descargas;
import com.nortevia.cineathome.utils.Constants;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;

import java.io.File;
import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;

/**
 * Foreground service that downloads a cloud file (EXTRA_HASH) into a folder (EXTRA_PATH), shows
 * its progress and, when it is done, adds "name_SEPARATOR_fullpath" to the "DescargasList" of
 * TinyDB. It stops itself when no download is left.
 */
public class DownloadService extends Service implements MegaTransferListenerInterface {

    /**
     * These are the extra keys for callers; EXTRA_URL is only written to the log.
     */
    public static final String EXTRA_HASH = "HASH";
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_SIZE = "SIZE";
    public static final String EXTRA_PATH = "SAVE_PATH";

    private static final String CHANNEL = "ServiceChannelDown";
    private static final String SEPARATOR = "_SEPARATOR_";

    private App app;
    private MegaApiAndroid megaApi;
    private TinyDB db;
    private NotificationManager mNotificationManager;
    /**
     * True once startForeground has succeeded. From then on, progress is posted with notify under
     * the same id.
     */
    private boolean isForeground = false;
    /**
     * Counts downloads that have started and not yet finished. All of them share one progress
     * notification id and one final notification id.
     */
    private int pending = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        megaApi = app.getMegaApi();
        db = new TinyDB(getApplicationContext());
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        log("onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // With no intent there is nothing to download, and the service stops only if no
            // download is pending.
            stopIfIdle();
            return START_NOT_STICKY;
        }
        long hash = intent.getLongExtra(EXTRA_HASH, -1);
        // The size defaults to 0, which shows 0 % until the first transfer update brings the real
        // total.
        long size = intent.getLongExtra(EXTRA_SIZE, 0);
        String path = intent.getStringExtra(EXTRA_PATH);
        log("onStartCommand: " + hash + " url: " + intent.getStringExtra(EXTRA_URL) + " -> " + path);

        MegaNode node = megaApi.getNodeByHandle(hash);
        // Posted before the checks, so even a start that fails just after this still enters the
        // foreground first.
        updateProgressNotification(node != null ? node.getName() : "", 0, size);
        if (node == null || path == null) {
            app.toast("Error, archivo no encontrado.");
            // A failed start leaves pending unchanged, so it stops the service only when no other
            // download is running.
            stopIfIdle();
            return START_NOT_STICKY;
        }

        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The SDK is always given a folder path ending in "/": "/sdcard/Movies" becomes
        // "/sdcard/Movies/".
        String localPath = path.endsWith("/") ? path : path + "/";
        // Incremented before startDownload, so a finish callback that arrives right away is
        // already counted.
        pending++;
        megaApi.startDownload(node, localPath, this);
        return START_NOT_STICKY;
    }

    private PendingIntent openDescargas() {
        Intent intent = new Intent(this, Descargas.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE stops its intent from being filled in by whoever sends it.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateProgressNotification(String name, long done, long total) {
        // This is a rounded percentage of the total, so 50 MB of 200 MB gives 25. A total of 0
        // gives 0 instead of dividing by zero.
        int progressPercent = total > 0 ? (int) Math.round((double) done / (double) total * 100) : 0;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Descargando: " + name)
                .setContentText(Util.getProgressSize(this, done, total))
                .setContentIntent(openDescargas())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progressPercent, false)
                .build();
        // If startForeground throws, isForeground stays false and the next update tries
        // startForeground again.
        if (!isForeground) {
            try {
                startForeground(Constants.NOTIFICATION_DOWNLOAD, notification);
                isForeground = true;
            } catch (Exception ex) {
                log("ERROR STARTING FOREGROUND: " + ex.toString());
            }
        } else if (mNotificationManager != null) {
            mNotificationManager.notify(Constants.NOTIFICATION_DOWNLOAD, notification);
        }
    }

    private void showCompleteNotification(String title, String text, boolean ok) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openDescargas())
                .setAutoCancel(true)
                .setOngoing(false)
                .build();
        if (mNotificationManager != null) {
            // Uses a different id from the progress notification, so it survives when
            // stopForeground(true) removes that one. Each finished download reuses this id and
            // replaces the previous result.
            mNotificationManager.notify(Constants.NOTIFICATION_DOWNLOAD_FINAL, notification);
        }
    }

    private void stopIfIdle() {
        // A count below zero is reset to 0, so the next start counts from zero.
        if (pending <= 0) {
            pending = 0;
            stopForeground(true);
            isForeground = false;
            stopSelf();
        }
    }

    @Override
    public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
        log("onTransferStart: " + transfer.getFileName());
    }

    @Override
    public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
        // Called many times during a transfer; setOnlyAlertOnce keeps these updates silent.
        updateProgressNotification(transfer.getFileName(), transfer.getTransferredBytes(), transfer.getTotalBytes());
    }

    @Override
    public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
        // Counted down for failures as well, so a failed download still lets the service stop.
        pending--;
        String name = transfer.getFileName();
        if (e.getErrorCode() == MegaError.API_OK) {
            // Reads the whole list, appends one entry and writes it back, and this happens only on
            // API_OK.
            ArrayList<String> list = db.getListString("DescargasList");
            list.add(name + SEPARATOR + transfer.getPath());
            db.putListString("DescargasList", list);
            showCompleteNotification("¡Completado!", name, true);
        } else {
            log("onTransferFinish error: " + e.getErrorCode());
            showCompleteNotification("Error en la descarga", name + ": " + e.getErrorString(), false);
        }
        stopIfIdle();
    }

    @Override
    public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
        log("onTransferTemporaryError: " + e.getErrorCode());
    }

    @Override
    public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
        // Returns true for every chunk without reading the buffer.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service only works through start intents.
        return null;
    }

    public static void log(String message) {
        Log.d("DownloadService", message);
    }
}
