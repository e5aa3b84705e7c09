/*
 * Fetches a URL as text on an AsyncTask background thread and delivers it on the main thread to
 * the OnFetchFinishedListener. Only the first URL passed to execute is read. A failure, including
 * an HTTP error status that makes getInputStream throw, yields "" instead of an exception.
 */
package com.nortevia.cineathome.Services;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body of the URL given to execute() and hands it to the listener; "" when the read
 * fails.
 */
public class GetSourceWeb extends AsyncTask<String, Void, String> {

    public interface OnFetchFinishedListener {
        void onFetchFinished(String data);
    }

    private final OnFetchFinishedListener listener;

    public GetSourceWeb(OnFetchFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) return "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Allows ten seconds for connecting and ten seconds between reads, so a stalled server
            // ends in the catch and returns "".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A newline goes only between lines, so a body of "a\nb\n" comes back as
                    // "a\nb".
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(line);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // The listener never receives null.
            listener.onFetchFinished(result == null ? "" : result);
        }
    }
}
