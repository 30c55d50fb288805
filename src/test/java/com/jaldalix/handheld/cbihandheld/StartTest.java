/*
 * Checks the first screen of the launcher: the queue views are shown, the pull and delivery views
 * are hidden, and a package barcode is refused while the app only watches the queue.
 */
package com.jaldalix.handheld.cbihandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final HandheldHost host = new HandheldHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launcherShowsThePullQueueAndRefusesAPackageScanWhileWatching() throws Exception {
        host.open(new File("stubs/pulls.json"));

        assertTrue(host.shown(R.id.PendingPullRequestsTextView));
        assertTrue(host.shown(R.id.currentCountPullRequestsTextView));
        assertTrue(host.shown(R.id.grabAPullRequestButton));
        assertFalse(host.shown(R.id.PullStatsTableLayout));
        assertFalse(host.shown(R.id.DeliveryTableLayout));

        // No pull is grabbed, so a package barcode is refused. The buzzer is the only sound played
        // since the app opened.
        host.scan("ID-1");
        assertEquals("Invalid Barcode at this time", host.text(R.id.StatusTextView));
        assertEquals("[buzzer]", host.sounds().toString());
    }
}
