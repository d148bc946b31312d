/*
 * Tests the update check against the stub server. A normal start ends at status 3 with two updates
 * and the sample's news, a stopped server gives 5, and status bytes with one altered bit give 6.
 */
package com.misatra.tarot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class CheckTest extends AppTestBase {

    @Test
    public void startCreatesTheAppAndItsCheckReachesTheServer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TarotApp);
        awaitStatus(3);
        assertTrue(UpdateManager.hasUpdates());
    }

    @Test
    public void checkReadsAndSavesTheStatus() {
        awaitStatus(3);
        // Deleting the saved copy proves that forceCheck writes it again, so the test does not see
        // the file left by the first start.
        new File(UpdateManager.updatesDir, "status.txt").delete();
        UpdateManager.forceCheck();
        awaitStatus(3);
        assertEquals(2, UpdateManager.availableUpdates);
        assertEquals(1, UpdateManager.newsId);
        assertEquals("<p>Two new spreads: \"Celtic Cross\" and \"Horseshoe\".</p>", UpdateManager.newsHtml);
        assertEquals(FileStore.readText("stubs/sample/status.txt"), FileStore.readText("~/status.txt"));
        long wait = Prefs.getLong("nextUpdateCheckKey") - Prefs.getLong("lastUpdateCheckKey");
        // 86400000 ms is one day, so the gap between the stored times must fall between 1.5 and
        // 2.5 days.
        assertTrue("next check in about two days", wait > 86400000L * 3 / 2 && wait < 86400000L * 5 / 2);
    }

    @Test
    public void checkWithTheServerDownGives5() throws Exception {
        awaitStatus(3);
        server.stop();
        try {
            UpdateManager.forceCheck();
            awaitStatus(5);
        } finally {
            // The server is started again in finally so that later tests in the class still have
            // it, even when this test fails.
            startServer();
        }
    }

    @Test
    public void statusFailingItsCheckGives6() throws Exception {
        awaitStatus(3);
        byte[] bytes;
        try (InputStream in = new URL(TarotApp.getSetting("baseURL") + "updates/reader/status.dat").openStream()) {
            bytes = in.readAllBytes();
        }
        // Flipping the low bit of one byte corrupts the payload. The callback is called directly
        // on the test thread, so the status is already set when it returns.
        bytes[3] ^= 1;
        UpdateManager.instance.onStatusDownloaded(bytes);
        assertEquals(6, UpdateManager.updateStatus);
    }
}
