/*
 * Runs the decode, unzip and install chain for the next update on a worker thread.
 */
package com.misatra.tarot;

class DeobfuscateRunner implements Runnable {
    @Override
    public void run() {
        UpdateManager.processDownloadedFile();
    }
}
