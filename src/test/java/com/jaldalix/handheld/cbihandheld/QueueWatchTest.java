/*
 * Checks the queue count the launcher keeps showing. It tests the count on open, the notify sound
 * when a pull is added later, and the Error count when the server cannot be reached.
 */
package com.jaldalix.handheld.cbihandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Watching the pull queue. */
@RunWith(RobolectricTestRunner.class)
public class QueueWatchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final HandheldHost host = new HandheldHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void countShowsOnOpenAndAPullAddedLaterPlaysNotifyOnTheNextCheck() throws Exception {
        File data = folder.newFile("pulls.json");
        // A copy is used so that editing it leaves the shared data file unchanged.
        Files.copy(new File("stubs/pulls.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        host.open(data);
        assertEquals("3", host.text(R.id.currentCountPullRequestsTextView));
        // sounds() clears what it returns, so the later check sees only sounds played after this
        // point.
        assertFalse(host.sounds().contains("notify"));

        // Puts a fourth pull at the front of Pulls. The test expects a later queue check to count
        // it.
        Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"Pulls\": [",
                "\"Pulls\": [{\"PullRequestID\": 4, \"TransactionID\": \"20500001\", \"CustomerName\": \"Ana Cruz\", \"PackagesRequested\": 1,"
                        + " \"Packages\": [{\"PackageID\": 70001, \"PackageSize\": \"S\", \"Position\": \"A1\"}]},"));
        // Waits up to 15 seconds of real time for a periodic check to show 4.
        long end = System.currentTimeMillis() + 15000;
        while (!host.text(R.id.currentCountPullRequestsTextView).equals("4") && System.currentTimeMillis() < end)
            host.settle();

        assertEquals("4", host.text(R.id.currentCountPullRequestsTextView));
        assertTrue(host.sounds().contains("notify"));
    }

    @Test
    public void noServerShowsErrorCountAndCommError() throws Exception {
        host.startServer(new File("stubs/pulls.json"), new PrintStream(host.serverOutput));
        // The server is stopped before the app starts, so the very first queue check fails.
        // startApp still returns, because "Error" fills the count.
        host.server.stop();
        host.startApp();

        assertEquals("Error", host.text(R.id.currentCountPullRequestsTextView));
        assertEquals("Comm Error", host.text(R.id.StatusTextView));
    }
}
