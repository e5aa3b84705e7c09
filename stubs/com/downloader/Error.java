// Stand-in for the PRDownloader library: why a download failed (an HTTP error answer from the
// server, or a connection/storage failure).
package com.downloader;

public class Error {

    /**
     * Only toString reads these fields; the library's getters such as isServerError() are not
     * given here.
     */
    private final boolean serverError;
    private final int responseCode;
    private final String message;

    Error(boolean serverError, int responseCode, String message) {
        this.serverError = serverError;
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return serverError ? "Error del servidor (HTTP " + responseCode + ")" : "Error de conexión: " + message;
    }
}
