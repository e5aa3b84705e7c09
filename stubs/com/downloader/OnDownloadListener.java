// Stand-in for the PRDownloader library: the OnDownloadListener callback (delivered on the main looper).
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
