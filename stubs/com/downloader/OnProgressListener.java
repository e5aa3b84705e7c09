// Stand-in for the PRDownloader library: the OnProgressListener callback (delivered on the main looper).
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
