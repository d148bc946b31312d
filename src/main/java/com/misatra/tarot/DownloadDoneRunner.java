package com.misatra.tarot;

class DownloadDoneRunner implements Runnable {
    final UpdateReceiver self;
    DownloadDoneRunner(UpdateReceiver parent) {
        self = parent;
    }
    @Override
    public void run() {
        UpdateManager.processDownloadedFile();
    }
}
