/*
 * Fetches a URL once over HTTP and passes the whole body to the callback, on the thread that runs
 * the task. A non-200 answer or any caught exception leaves the bytes null, so the callback runs
 * once whether or not the fetch worked.
 */
package com.misatra.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {

    private final String url;
    private final DownloadCallback callback;

    // the one caller passes null as the middle argument; nothing uses it
    public DownloadTask(String url, Object unused, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        byte[] bytes = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = conn.getInputStream()) {
                    bytes = in.readAllBytes();
                }
            }
        } catch (Exception ex) {
            // no answer: bytes stay null
        } finally {
            // The connection is released on every path, and before the callback runs, even when
            // reading fails partway.
            if (conn != null)
                conn.disconnect();
        }
        callback.onStatusDownloaded(bytes);
    }
}
