// Stand-in for the PRDownloader library: the OnStartOrResumeListener callback (delivered on the main looper).
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
