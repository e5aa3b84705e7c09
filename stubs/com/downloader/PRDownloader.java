// Stand-in for the PRDownloader library: real HTTP downloads to a file, each on its own
// background thread, with callbacks on the main looper; requests are known by an int id and can be
// paused, resumed and cancelled.
package com.downloader;

import java.util.HashMap;
import java.util.Map;

public final class PRDownloader {

    private static final Map<Integer, DownloadRequest> running = new HashMap<>();
    private static int nextId = 1;

    private PRDownloader() {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    /** Stops the download with this id (no further callbacks) and deletes its partial file. */
    public static void cancel(int downloadId) {
        DownloadRequest request;
        synchronized (running) {
            request = running.remove(downloadId);
        }
        if (request != null) {
            request.cancel();
        }
    }

    /** Holds the download with this id after the bytes it is reading (see resume). */
    public static void pause(int downloadId) {
        DownloadRequest request = find(downloadId);
        if (request != null) request.pause();
    }

    /** Lets a paused download with this id go on. */
    public static void resume(int downloadId) {
        DownloadRequest request = find(downloadId);
        if (request != null) request.resume();
    }

    private static DownloadRequest find(int downloadId) {
        synchronized (running) {
            return running.get(downloadId);
        }
    }

    static int register(DownloadRequest request) {
        synchronized (running) {
            // Ids here come from a counter starting at 1, so every request gets a new id; the
            // library derives the id from the URL, folder and file name.
            int id = nextId++;
            running.put(id, request);
            return id;
        }
    }

    static void finished(int downloadId) {
        synchronized (running) {
            running.remove(downloadId);
        }
    }
}
