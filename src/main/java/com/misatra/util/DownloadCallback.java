package com.misatra.util;

public interface DownloadCallback {
    // the downloaded bytes, or null when the download failed
    void onStatusDownloaded(byte[] allbytes);
}
