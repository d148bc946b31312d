/*
 * Base class for the app tests: it starts a stub update server once per class, on the port named
 * by the manifest's baseURL and serving stubs/sample, and after each test it puts UpdateManager's
 * statics back as a fresh process has them. Tests poll with await, and they stand in for the
 * system download service by fetching a queued request's URI into its destination and then
 * broadcasting that it is complete.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.misatra.stubs.UpdateServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Robolectric creates TarotApp from the manifest before each test; the stub server answers on baseURL's port.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public abstract class AppTestBase {

    static UpdateServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new UpdateServer(port(), new File("stubs/sample"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static int port() throws Exception {
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8");
        Matcher m = Pattern.compile("\"baseURL\" android:value=\"http://localhost:(\\d+)/\"").matcher(manifest);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    // UpdateManager's statics outlive the app; they go as they would with the process
    @After
    public void endProcess() {
        newProcess();
    }

    static void newProcess() {
        await(() -> UpdateManager.state != UpdateManager.STATE_CHECKING); // a running check writes into updatesDir
        UpdateManager.instance = null;
        UpdateManager.state = UpdateManager.STATE_IDLE;
        UpdateManager.firstRun = true;
        UpdateManager.updatesDir = null;
        UpdateManager.tempDir = null;
        UpdateManager.downloadId = -1;
        UpdateManager.progress = 0;
        UpdateManager.availableUpdates = 0;
        UpdateManager.newsId = 0;
        UpdateManager.newsHtml = null;
        HostDownloads.reasons.clear();
    }

    // the app's next start, in a new process
    static void restart() {
        newProcess();
        ((TarotApp) RuntimeEnvironment.getApplication()).onCreate();
    }

    static void await(BooleanSupplier done) {
        // Each wait gives up after ten seconds, polling every 10 ms, and fails the test with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException ex) { throw new AssertionError(ex); }
        }
    }

    static void awaitStatus(int status) {
        // The manager must also be idle, so a test does not go on while a later step is still
        // running.
        await(() -> UpdateManager.state == UpdateManager.STATE_IDLE && UpdateManager.updateStatus == status);
    }

    static ShadowDownloadManager.ShadowRequest download() {
        // Follows the current downloadId, so it always gives whichever download the manager queued
        // last.
        return shadowOf(shadowOf(UpdateManager.downloadManager).getRequest(UpdateManager.downloadId));
    }

    // the host's part of the queued download: fetches it into its destination
    static File fetchDownload() throws Exception {
        File dest = new File(download().getDestination().getPath());
        try (InputStream in = new URL(download().getUri().toString()).openStream()) {
            // The fetch goes straight to the stub server, not through the download manager;
            // REPLACE_EXISTING allows the destination to exist already.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    // ... then sets its status and tells the app
    static void completeDownload(int status, int reason) {
        // The id is taken before the broadcast because the app may queue its next download and
        // change downloadId.
        long id = UpdateManager.downloadId;
        download().setStatus(status);
        HostDownloads.reasons.put(id, reason);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast to the app's receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
