/*
 * Starts the decode, unzip and install chain after a completed download, keeping the receiver that
 * created it in a field.
 */
package com.misatra.tarot;

class DownloadDoneRunner implements Runnable {
    final UpdateReceiver receiver;
    DownloadDoneRunner(UpdateReceiver receiver) {
        this.receiver = receiver;
    }
    @Override
    public void run() {
        UpdateManager.processDownloadedFile();
    }
}
