/*
 * Fixed notification ids: one pair for streaming and one for downloading, each pair with a
 * separate id for its final notice.
 */
package com.nortevia.cineathome.utils;

/**
 * Notification ids shared by the services.
 */
public class Constants {
    public static final int NOTIFICATION_STREAMING = 1;
    public static final int NOTIFICATION_STREAMING_FINAL = 2;
    public static final int NOTIFICATION_DOWNLOAD = 3;
    public static final int NOTIFICATION_DOWNLOAD_FINAL = 4;
}
