/*
 * Runs whole installs against the stub server, with the test acting as the download service.
 * maybeUpdate queues Update1.dat; the test fetches it and reports it complete; the manager then
 * moves on to Update2.dat and ends at status 4 with both folders unpacked. Other tests cover a
 * failed download (5, or 7 when space runs out), a corrupted download (6), progress, news shown
 * only once, and starts that pick up a download or zip left over from before.
 */
package com.misatra.tarot;

import static android.app.DownloadManager.ERROR_HTTP_DATA_ERROR;
import static android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE;
import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misatra.stubs.UpdateServer;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class InstallTest extends AppTestBase {

    static void installFirstUpdate() throws Exception {
        awaitStatus(3);
        UpdateManager.maybeUpdate();
        // Right after queueing, the status is 2 while the first download is pending.
        assertEquals(2, UpdateManager.updateStatus);
        long first = UpdateManager.downloadId;
        fetchDownload();
        completeDownload(STATUS_SUCCESSFUL, 0);
        // The manager queues Update2 on its own once Update1 is done, so a larger id shows that it
        // got there.
        await(() -> UpdateManager.downloadId > first);
        assertTrue(download().getUri().toString().endsWith("/updates/reader/Update2.dat"));
    }

    static boolean installed(String path) {
        return new File(UpdateManager.updatesDir, path).isFile();
    }

    @Test
    public void twoUpdatesAreDownloadedCheckedAndInstalled() throws Exception {
        installFirstUpdate();
        fetchDownload();
        completeDownload(STATUS_SUCCESSFUL, 0);
        awaitStatus(4);
        assertTrue(installed("Update1/major-arcana.txt"));
        assertTrue(installed("Update2/minor-arcana.txt"));
        assertTrue(UpdateManager.hasNewlyInstalled());
        assertFalse(UpdateManager.hasUpdates());
    }

    @Test
    public void failedDownloadGives5Or7WhenOutOfSpace() {
        awaitStatus(3);
        UpdateManager.maybeUpdate();
        completeDownload(STATUS_FAILED, ERROR_HTTP_DATA_ERROR);
        awaitStatus(5);
        UpdateManager.maybeUpdate();
        completeDownload(STATUS_FAILED, ERROR_INSUFFICIENT_SPACE);
        awaitStatus(7);
    }

    @Test
    public void datFailingItsCheckGives6AndInstallsNothing() throws Exception {
        awaitStatus(3);
        UpdateManager.maybeUpdate();
        try (RandomAccessFile dat = new RandomAccessFile(fetchDownload(), "rw")) {
            dat.seek(40);
            // One flipped bit in the fetched file is enough to fail the check, and nothing from
            // Update1 may be unpacked afterwards.
            int b = dat.read();
            dat.seek(40);
            dat.write(b ^ 1);
        }
        completeDownload(STATUS_SUCCESSFUL, 0);
        awaitStatus(6);
        assertFalse(new File(UpdateManager.updatesDir, "Update1").exists());
        assertFalse(UpdateManager.hasNewlyInstalled());
    }

    @Test
    public void progressCountsInstalledUpdatesAndTheCurrentDownload() throws Exception {
        installFirstUpdate();
        download().setTotalSize(1000);
        download().setBytesSoFar(500);
        int[] pct = new int[1];
        assertEquals(2, UpdateManager.getStatusAndProgress(null, pct));
        assertEquals(73, pct[0]);
    }

    @Test
    public void newsShowsOnceAcrossStarts() {
        awaitStatus(3);
        assertTrue(UpdateManager.hasNewNews());
        assertEquals(UpdateManager.newsHtml, UpdateManager.consumeNews());
        assertFalse(UpdateManager.hasNewNews());
        // restart sets newsId to 0, so reading 1 afterwards shows that the start restored it from
        // storage. The news also stays consumed.
        restart();
        assertEquals(1, UpdateManager.newsId);
        assertFalse(UpdateManager.hasNewNews());
    }

    @Test
    public void startFinishesALeftOverDownload() throws Exception {
        awaitStatus(3);
        UpdateManager.maybeUpdate();
        // The file is fetched but never announced; only the restart finds the finished download
        // and installs it.
        fetchDownload();
        restart();
        awaitStatus(4);
        assertTrue(installed("Update1/major-arcana.txt"));
    }

    @Test
    public void startUnpacksALeftOverZip() throws Exception {
        awaitStatus(3);
        // A zip written straight into tempDir mimics one left unpacked when the process ended; the
        // restart unpacks it without any download.
        Files.write(new File(UpdateManager.tempDir, "Update1.zip").toPath(), UpdateServer.zip(new File("stubs/sample/Update1")));
        restart();
        awaitStatus(4);
        assertTrue(installed("Update1/major-arcana.txt"));
    }
}
