// Stand-in for the PRDownloader library: one download. It reads the URL with HttpURLConnection on a
// background thread into "<file>.temp" in the folder, then renames it to the file name. A paused
// download holds its thread (and connection) until it is resumed or cancelled.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {

    private static final long PROGRESS_INTERVAL_MS = 200;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;
    private volatile boolean cancelled;
    private boolean paused; // guarded by this
    private volatile HttpURLConnection connection;
    private int downloadId;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        this.onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
        return this;
    }

    /** Starts the transfer and returns its id (for PRDownloader.cancel). */
    public int start(final OnDownloadListener listener) {
        downloadId = PRDownloader.register(this);
        startedOrResumed();
        // Each download gets a new daemon thread of its own, where the library runs downloads on a
        // shared thread pool.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(listener);
            }
        }, "PRDownloader-" + downloadId);
        worker.setDaemon(true);
        worker.start();
        return downloadId;
    }

    void cancel() {
        cancelled = true;
        synchronized (this) {
            notifyAll();
        }
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    /**
     * This only raises a flag, so the worker stops once the read in progress returns and the
     * connection stays open. The library's pause instead ends the transfer, and its resume asks
     * the server for the remaining byte range.
     */
    synchronized void pause() {
        paused = true;
    }

    /** Lets a paused download go on; like start, it reports onStartOrResume. */
    void resume() {
        synchronized (this) {
            if (!paused) return;
            paused = false;
            notifyAll();
        }
        startedOrResumed();
    }

    private void startedOrResumed() {
        post(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) onStartOrResumeListener.onStartOrResume();
            }
        });
    }

    private synchronized void waitWhilePaused() throws InterruptedIOException {
        while (paused && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("pausa interrumpida");
            }
        }
    }

    private void transfer(final OnDownloadListener listener) {
        File dir = new File(dirPath);
        File target = new File(dir, fileName);
        File temp = new File(dir, fileName + ".temp");
        Error error = null;
        try {
            dir.mkdirs();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            int code = c.getResponseCode();
            if (code >= 400) {
                error = new Error(true, code, c.getResponseMessage());
            } else {
                final long total = c.getContentLengthLong();
                long done = 0;
                long lastReport = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        waitWhilePaused();
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            reportProgress(done, total);
                        }
                    }
                }
                if (!cancelled) {
                    reportProgress(done, total);
                    if (target.exists()) target.delete();
                    if (!temp.renameTo(target)) {
                        error = new Error(false, 0, "no se pudo guardar " + target.getPath());
                    }
                }
            }
            c.disconnect();
        } catch (IOException e) {
            error = new Error(false, 0, String.valueOf(e));
        }
        if (cancelled) {
            temp.delete();
            return;
        }
        PRDownloader.finished(downloadId);
        final Error failure = error;
        if (failure != null) temp.delete();
        post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    listener.onDownloadComplete();
                } else {
                    listener.onError(failure);
                }
            }
        });
    }

    private void reportProgress(long done, long total) {
        if (onProgressListener == null) return;
        final Progress progress = new Progress(done, total);
        post(new Runnable() {
            @Override
            public void run() {
                onProgressListener.onProgress(progress);
            }
        });
    }

    // Callbacks reach the main looper only while the request has not been cancelled.
    private void post(final Runnable callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) callback.run();
            }
        });
    }
}
