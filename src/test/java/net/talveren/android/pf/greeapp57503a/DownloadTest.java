/*
 * Tests callbackDoDownloadFile against a local HTTP server that answers 200 with DATA only for
 * /sd/data/a/a.dat and 404 for anything else. dataDir sets engine.download_host to the server's
 * host and port and signs in. download then idles the main looper in 100 ms steps until a
 * NotifyDownloadResult call appears among the recorded engine calls. The results checked are 0
 * with the byte count on success, 1 for a missing file, 5 when the folder can't be made, and no
 * result outside download mode.
 */
package net.talveren.android.pf.greeapp57503a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import stubs.engine.ShadowMusouSPSJni;

public class DownloadTest extends GameTestBase {
    static final byte[] DATA = "engine data file".getBytes();
    /**
     * Counts every request the server sees, so a test can show that nothing was fetched.
     */
    final AtomicInteger requests = new AtomicInteger();

    private File dataDir() throws Exception {
        int port = serve("/sd/data/a/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/sd/data/a/a.dat");
            // A length of -1 tells HttpServer to send no body with the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? DATA.length : -1);
            if (found) {
                exchange.getResponseBody().write(DATA);
            }
            exchange.close();
        });
        System.setProperty("engine.download_host", "localhost:" + port);
        signIn();
        return new File(Environment.getExternalStorageDirectory(), MusouSPSActivity.DL_FILE_DIR);
    }

    /** Lets the activity poll the loader until it tells the engine the result. */
    private String download(String name) throws Exception {
        activity.getJni().callbackDoDownloadFile(name);
        // Up to 100 rounds of 100 ms looper time plus 10 ms real sleep give the background
        // download time to finish; null means no result arrived.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Iterates over a snapshot, since other threads may add calls meanwhile.
            for (String call : ShadowMusouSPSJni.received.toArray(new String[0])) {
                if (call.startsWith("NotifyDownloadResult")) {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void dataFileLandsInTheDownloadFolder() throws Exception {
        File dir = dataDir();
        // The parent of the download folder does not exist yet, so a successful download has to
        // create it.
        assertFalse(dir.getParentFile().exists());
        assertEquals("NotifyDownloadResult(0, " + DATA.length + ")", download("a.dat"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "a.dat").toPath()));
    }

    @Test
    public void missingFileIsReportedAsCancelled() throws Exception {
        dataDir();
        assertEquals("NotifyDownloadResult(1, 0)", download("b.dat"));
    }

    @Test
    public void folderThatCannotBeMadeIsReported() throws Exception {
        File blocker = dataDir().getParentFile();
        // A plain file at the folder's parent path makes creating the folder fail; zero requests
        // show that this is checked before the server is contacted.
        assertTrue(blocker.getParentFile().mkdirs() && blocker.createNewFile());
        assertEquals("NotifyDownloadResult(5, 0)", download("a.dat"));
        assertEquals(0, requests.get());
    }

    @Test
    public void nothingIsFetchedOutsideDownloadMode() throws Exception {
        // Set before sign-in so the activity reads it at that point.
        System.setProperty("engine.download_mode", "false");
        dataDir();
        assertEquals(null, download("a.dat"));
        assertEquals(0, requests.get());
        // Outside download mode the engine still gets SetGreeTarget(1).
        assertTrue(ShadowMusouSPSJni.received.contains("SetGreeTarget(1)"));
    }
}
