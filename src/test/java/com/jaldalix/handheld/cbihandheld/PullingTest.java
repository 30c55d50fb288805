/*
 * Exercises grabbing a pull, by the Grab button or by a receipt scan, and then working its
 * packages. This covers scans and their refusals, Previous and Next, Lost, manual Found, the
 * Requested summary and the printed Left list. It also covers resuming a pull after the app
 * restarts and grabbing from an empty queue. Most tests compare what the screen shows with the
 * Package records the server keeps for pull 1. They use serverPackage to reach those records in
 * data-file order.
 */
package com.jaldalix.handheld.cbihandheld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import pullserver.PullServer;

/** Grabbing a pull and working through its packages. */
@RunWith(RobolectricTestRunner.class)
public class PullingTest {
    /**
     * Holds three pulls: pull 1 (transaction 20481234), pull 2 (transaction 0057, first package
     * 51001) and pull 3, a prepull.
     */
    private static final File PULLS = new File("stubs/pulls.json");
    /**
     * Holds the empty data file of the last test and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final HandheldHost host = new HandheldHost();

    @After
    public void close() {
        host.close();
    }

    /** Opens the app and grabs the first pull: 40213 S at A1, 40214 L at B2, 40215 S at A2. */
    private void grabFirstPull() throws Exception {
        host.open(PULLS);
        host.tap("Grab");
        // OK closes the Package Summary that Grab opens. type and tap go to a dialog when one is
        // in front, so it must be closed first.
        host.tap("OK");
    }

    /**
     * index 0, 1 and 2 are 40213, 40214 and 40215.
     */
    private PullServer.Package serverPackage(int index) {
        return host.server.pull(1).Packages.get(index);
    }

    @Test
    public void grabShowsTheFirstPackageAndThePackageSummary() throws Exception {
        host.open(PULLS);
        host.tap("Grab");

        assertEquals("Dana Reyes", host.text(R.id.CustomerNameTextView));
        // Transaction 20481234 is shown in two parts: the leading digits "2048" and the last four
        // "1234".
        assertEquals("2048", host.text(R.id.TransactionIDTextView));
        assertEquals("1234", host.text(R.id.TransactionIDLast4TextView));
        assertEquals("A1", host.text(R.id.PullPositionTextView));
        assertEquals("40213", host.text(R.id.PackageShortIDNumberTextView));
        assertEquals("S", host.text(R.id.PackageSizeTextView));
        assertEquals("3", host.text(R.id.CountRequestedTextView));
        assertEquals("3", host.text(R.id.CountLeftTextView));
        assertTrue(host.shown(R.id.PullStatsTableLayout));
        assertFalse(host.shown(R.id.grabAPullRequestButton));
        // Grab opens the summary at once, and this test reads its title without closing it.
        assertEquals("Package Summary", host.dialogTitle());
        assertEquals("PULLING", host.server.pull(1).Status);
        // The user name comes from USERNAME, which HandheldHost sets to "handheld" unless
        // -Dusername is given.
        assertEquals("handheld", host.server.pull(1).UserName);
    }

    @Test
    public void receiptScanLooksUpThePullAndYesGrabsIt() throws Exception {
        host.open(PULLS);
        host.scan("PU0057");
        assertEquals("Response", host.dialogTitle());
        assertEquals("Transaction # 0057 is waiting to be pulled\n\nDo you want to pull it now?", host.dialogMessage());

        host.tap("YES");
        assertEquals("Lee Park", host.text(R.id.CustomerNameTextView));
        assertEquals("51001", host.text(R.id.PackageShortIDNumberTextView));
        assertEquals("PULLING", host.server.pull(2).Status);
    }

    @Test
    public void receiptOfAPullThatCannotBeGrabbedOnlyTellsItsState() throws Exception {
        host.open(PULLS);
        // No pull matches 9999, so only OK is offered and pull 1 stays WAITING.
        host.scan("PU9999");
        assertEquals("No pull for transaction # 9999", host.dialogMessage());

        host.tap("OK");
        assertTrue(host.shown(R.id.grabAPullRequestButton));
        assertEquals("WAITING", host.server.pull(1).Status);
    }

    @Test
    public void packageScanRecordsItAndShowsTheNextUnpulledPackage() throws Exception {
        grabFirstPull();
        // Any unpulled package of the pull can be scanned, not only the one shown. Afterwards the
        // screen moves to the next unpulled one, 40215.
        host.scan("ID-40214");

        assertEquals("Package 40214 Recorded", host.text(R.id.StatusTextView));
        assertEquals("1", host.text(R.id.CountFoundTextView));
        assertEquals("2", host.text(R.id.CountLeftTextView));
        assertEquals("40215", host.text(R.id.PackageShortIDNumberTextView));
        assertTrue(serverPackage(1).Found);
        assertFalse(serverPackage(1).ManuallyFound);

        // The beep's player is released once it has played.
        MediaPlayer beep = host.fragment().mediaPlayer;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beep).getState());
    }

    @Test
    public void packageScanRefusals() throws Exception {
        grabFirstPull();
        // 99999 is well-formed but not in the pull, while 40x13 is not a number, so the two
        // refusals differ.
        host.scan("ID-99999");
        assertEquals("Not the correct package", host.text(R.id.StatusTextView));
        host.scan("ID-40x13");
        assertEquals("Invalid Barcode", host.text(R.id.StatusTextView));
        host.scan("ID-40213");
        host.scan("ID-40213");
        assertEquals("You already found this package", host.text(R.id.StatusTextView));

        // type does not settle, so 40215 arrives while the request for 40214 is still out. It is
        // refused and never recorded. settle then lets 40214 finish.
        host.type("ID-40214");
        host.type("ID-40215");
        assertEquals("Still Processing Last Pkg", host.text(R.id.StatusTextView));
        host.settle();
        assertTrue(serverPackage(1).Found);
        assertFalse(serverPackage(2).Found);
    }

    @Test
    public void previousAndNextWrapAround() throws Exception {
        grabFirstPull();
        // From the first package, Previous goes to the last one, and Next from the last goes back
        // to the first.
        host.tap("Previous");
        assertEquals("40215", host.text(R.id.PackageShortIDNumberTextView));
        host.tap("Next");
        assertEquals("40213", host.text(R.id.PackageShortIDNumberTextView));
        host.tap("Next");
        assertEquals("40214", host.text(R.id.PackageShortIDNumberTextView));
    }

    @Test
    public void nextTappedWhileAScanIsBeingRecordedLeavesTheScannedPackageFound() throws Exception {
        grabFirstPull();
        // Next is tapped before the scan of 40213 is recorded. The scan still counts, so the later
        // scan of 40213 is refused as already found.
        host.type("ID-40213");
        host.tap("Next");
        host.scan("ID-40214");
        assertEquals("Package 40214 Recorded", host.text(R.id.StatusTextView));
        host.scan("ID-40213");
        assertEquals("You already found this package", host.text(R.id.StatusTextView));
    }

    @Test
    public void previousAndNextSkipPulledPackagesAndBlankWhenNoneIsLeft() throws Exception {
        grabFirstPull();
        host.scan("ID-40214");
        // With 40214 pulled, Previous and Next step over it between 40213 and 40215.
        host.tap("Previous");
        assertEquals("40213", host.text(R.id.PackageShortIDNumberTextView));
        host.tap("Next");
        assertEquals("40215", host.text(R.id.PackageShortIDNumberTextView));

        host.scan("ID-40215");
        host.scan("ID-40213");
        // Once all three are pulled, both the id and the position show blank.
        assertEquals("", host.text(R.id.PackageShortIDNumberTextView));
        assertEquals("", host.text(R.id.PullPositionTextView));
    }

    @Test
    public void lostMarksTheShownPackageLost() throws Exception {
        grabFirstPull();
        // Lost acts on the package shown, 40213, and the screen then moves on to 40214.
        host.tap("Lost");
        assertEquals("Lost Package", host.dialogTitle());
        host.tap("YES");

        assertEquals("1", host.text(R.id.CountLostTextView));
        assertEquals("40214", host.text(R.id.PackageShortIDNumberTextView));
        assertTrue(serverPackage(0).Lost);
    }

    @Test
    public void manualFoundShowsThePackageIdAndSendsManuallyFound() throws Exception {
        grabFirstPull();
        host.tap("Found");
        // The confirmation ends with the package id. Confirming sets both Found and ManuallyFound,
        // unlike a scan.
        assertTrue(host.dialogMessage().endsWith("The Package ID # is:\n\n 40213"));
        host.tap("YES");

        assertEquals("1", host.text(R.id.CountFoundTextView));
        assertTrue(serverPackage(0).Found);
        assertTrue(serverPackage(0).ManuallyFound);
    }

    @Test
    public void requestedCountShowsSizesGroupedInFirstSeenOrder() throws Exception {
        grabFirstPull();
        host.tap("Requested");
        assertEquals("Package Summary", host.dialogTitle());
        // Sizes are counted in the order they first appear. For S, L, S that gives "2 - S" and
        // then "1 - L".
        assertEquals("2 - S\n1 - L\n", host.dialogMessage());
    }

    @Test
    public void leftCountPrintsThePackageList() throws Exception {
        grabFirstPull();
        // Tapping the Left count asks before printing. The printed list gives position, id and
        // size for each package.
        host.tap("Left");
        host.tap("YES");

        assertEquals("Printed Form", host.text(R.id.StatusTextView));
        assertTrue(host.serverOutput.toString().contains("---- PACKAGELIST ----\nPull 1, Tran# 20481234, Dana Reyes\nA1  40213  S\n"));
    }

    @Test
    public void aResumedPullStartsOnItsFirstUnpulledPackageWithTheIncompleteNotice() throws Exception {
        grabFirstPull();
        host.scan("ID-40213");
        // The restarted app talks to the same server, which still holds pull 1 with 40213 found.
        host.stopApp();
        host.startApp();
        host.tap("Grab");

        // A resumed pull shows Incomplete Pull, starts on its first unpulled package and keeps the
        // earlier found count.
        assertEquals("Incomplete Pull", host.dialogTitle());
        assertEquals("40214", host.text(R.id.PackageShortIDNumberTextView));
        assertEquals("1", host.text(R.id.CountFoundTextView));
    }

    @Test
    public void anEmptyQueueGivesNoPackagesToPullAndTheGrabButtonBack() throws Exception {
        File empty = folder.newFile("empty.json");
        // A queue with no positions and no pulls.
        Files.writeString(empty.toPath(), "{\"Positions\": [], \"Pulls\": []}");
        host.open(empty);
        host.tap("Grab");

        // With nothing to grab, the status says so and the fragment goes back to WATCHINGCOUNTER.
        assertTrue(host.statuses().contains("No Packages to Pull"));
        assertTrue(host.shown(R.id.grabAPullRequestButton));
        assertFalse(host.shown(R.id.PullStatsTableLayout));
        assertEquals("WATCHINGCOUNTER", host.fragment().CurrentPhase);
    }
}
