/*
 * Maps a file name to a MIME type by its last extension, lowercased. The platform table is tried
 * first, then the built-in table, and finally a generic binary type, so the stored type is never
 * null. The wrapper then answers whether that type is a video.
 */
package com.nortevia.cineathome.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a file name, taken from its extension. The system table is asked first; the small
 * table below covers the formats the app handles when the system table does not know them.
 */
public class MimeTypeList {

    private static final Map<String, String> FALLBACK = new HashMap<>();

    static {
        FALLBACK.put("mp4", "video/mp4");
        FALLBACK.put("m4v", "video/x-m4v");
        FALLBACK.put("mkv", "video/x-matroska");
        FALLBACK.put("avi", "video/x-msvideo");
        FALLBACK.put("flv", "video/x-flv");
        FALLBACK.put("webm", "video/webm");
        FALLBACK.put("3gp", "video/3gpp");
        FALLBACK.put("mov", "video/quicktime");
        FALLBACK.put("srt", "application/x-subrip");
        FALLBACK.put("apk", "application/vnd.android.package-archive");
    }

    private final String type;

    private MimeTypeList(String type) {
        this.type = type;
    }

    public static MimeTypeList typeForName(String name) {
        String extension = "";
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // A non-empty extension after the last dot is required: "a.mp4" gives "mp4", while
            // "a." or "noext" leave it empty and skip both lookups, ending at the generic type.
            if (dot >= 0 && dot < name.length() - 1) {
                extension = name.substring(dot + 1).toLowerCase(Locale.US);
            }
        }
        String detected = null;
        if (!extension.isEmpty()) {
            // Any exception from the platform lookup is treated like an unknown extension, so the
            // fallback table is still tried.
            try {
                detected = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } catch (Exception e) {
                detected = null;
            }
            if (detected == null) {
                detected = FALLBACK.get(extension);
            }
        }
        if (detected == null) {
            detected = "application/octet-stream";
        }
        return new MimeTypeList(detected);
    }

    public String getType() {
        return type;
    }

    /**
     * True only for types starting with "video/". An "mkv" resolved by the fallback gives
     * "video/x-matroska" and is a video; "srt" and "apk" are not.
     */
    public boolean isVideo() {
        return type.startsWith("video/");
    }
}
