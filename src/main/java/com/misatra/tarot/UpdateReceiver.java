/*
 * Handles DownloadManager completion broadcasts for the update download. It looks up the finished
 * request, then either starts processing on a worker thread after a success or records a failure
 * code and returns the shared state to idle.
 */
package com.misatra.tarot;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        // Only the request stored in UpdateManager.downloadId is handled; completions of other
        // downloads are ignored.
        if (UpdateManager.downloadId == dlId) {
            // we've got a complete download!  query for status
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(UpdateManager.downloadId);
            Cursor c = UpdateManager.downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                // On success a worker runs processDownloadedFile; if the state is cancelled by
                // then, the file is left and the state simply returns to idle.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    UpdateManager.progress = 1f;
                    if (UpdateManager.state != UpdateManager.STATE_CANCELLED) {
                        Thread processRun = new Thread(new DownloadDoneRunner(this));
                        processRun.start();
                    } else {
                        while (!UpdateManager.instance.compareAndSetState(UpdateManager.state, UpdateManager.STATE_IDLE)) {
                        } // make sure state back to 0
                    }

                } else if (status == DownloadManager.STATUS_FAILED) {
                    // Insufficient space maps to code 7, like the free-space checks in
                    // UpdateManager; every other failure maps to 5.
                    if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                        UpdateManager.setStatus(7);
                    else
                        UpdateManager.setStatus(5);
                    while (!UpdateManager.instance.compareAndSetState(UpdateManager.state, UpdateManager.STATE_IDLE)) { } // make sure state back to 0
                }

            }
            c.close();
            // Clearing the id also stops queryDownloadProgress from resetting progress while the
            // file is processed.
            if (UpdateManager.downloadId == dlId) // the next update's download may be queued already
                UpdateManager.downloadId = -1;
        }

    }
}
