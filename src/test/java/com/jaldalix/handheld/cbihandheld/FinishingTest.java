/*
 * Drives a pull to its end through HandheldHost and checks each way of finishing it: receipt scan,
 * manual delivery, customer not present, and the prepull tag with its location scan. Each test
 * first uses pullAll to grab a pull by its receipt and work every package. It then checks the
 * screen, the forms printed to serverOutput, and the Status the server keeps for that pull. A
 * refused step must leave the pull PULLING. A finished pull must go back to watching the queue.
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

import pullserver.PullServer;

/** Finishing a pull by delivery, customer not present or prepull. */
@RunWith(RobolectricTestRunner.class)
public class FinishingTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port
     * and its own app.
     */
    private final HandheldHost host = new HandheldHost();

    @After
    public void close() {
        // Stops the activity and removes the request listener from the shared queue before
        // stopping the server.
        host.close();
    }

    /** Grabs the pull of this receipt and scans each of its packages, or taps Lost for those given. */
    private PullServer.Pull pullAll(String receipt, long... lost) throws Exception {
        // The path is resolved against the working directory.
        host.open(new File("stubs/pulls.json"));
        // A receipt scan asks whether to pull the waiting transaction, and YES grabs it. OK then
        // closes the Package Summary that a grab shows, so later scans reach the screen and not
        // the dialog.
        host.scan(receipt);
        host.tap("YES");
        host.tap("OK");
        // The server's own record of the pull, found by the id the fragment holds. The tests read
        // its Status again after later steps to see what the server recorded.
        PullServer.Pull pull = host.server.pull(host.fragment().pullRequest.PullRequestID);
        for (PullServer.Package p : pull.Packages) {
            // lost may be empty, and then every package is scanned. For example,
            // pullAll("PU20481234", 40215) scans 40213 and 40214 and marks 40215 lost.
            boolean isLost = false;
            for (long id : lost)
                isLost |= id == p.PackageID;
            if (isLost) {
                // Lost acts on the package shown, so Next is tapped until the lost one is on
                // screen.
                while (!host.text(R.id.PackageShortIDNumberTextView).equals(String.valueOf(p.PackageID)))
                    host.tap("Next");
                host.tap("Lost");
                // Confirms the Lost Package dialog.
                host.tap("YES");
            } else
                host.scan("ID-" + p.PackageID);
        }
        // Package barcodes are "ID-" followed by the package id.
        return pull;
    }

    /**
     * A finished pull leaves the fragment in WATCHINGCOUNTER, with the grab button back and the
     * delivery table hidden.
     */
    private void assertBackOnTheQueue() {
        assertTrue(host.shown(R.id.grabAPullRequestButton));
        assertFalse(host.shown(R.id.DeliveryTableLayout));
        assertEquals("WATCHINGCOUNTER", host.fragment().CurrentPhase);
    }

    @Test
    public void lastPackageOpensDeliveryAndTheClaimSheetOpensTheFinishingSteps() throws Exception {
        // Pull 1 holds 40213, 40214 and 40215. Here the last of them is marked lost.
        PullServer.Pull pull = pullAll("PU20481234", 40215);

        assertTrue(host.shown(R.id.DeliveryTableLayout));
        assertFalse(host.shown(R.id.PullStatsTableLayout));
        assertEquals("Deliver 3 pkgs to #", host.text(R.id.DeliveryActionTextView));
        assertEquals("1234", host.text(R.id.DeliveryTransactionIDLast4TextView));
        assertEquals("Dana Reyes", host.text(R.id.DeliveryCustomerNameTextView));
        // The claim button appears only when a package was lost. With none lost it stays hidden,
        // as the manual delivery test checks.
        assertTrue(host.shown(R.id.DeliveryPrintLostPackageClaimButton));

        host.tap("Print Lost Package Claim");
        // The claim lists the lost package by position, id and size: A2, 40215, S.
        assertTrue(host.serverOutput.toString().contains("---- LOSTPACKAGE ----\nPull 1, Tran# 20481234, Dana Reyes\nA2  40215  S  LOST\n"));
        // Once the claim is printed, the same receipt scan delivers.
        host.scan("PU20481234");
        assertEquals("DELIVERED", pull.Status);
    }

    @Test
    public void lostPackageWithoutClaimRefusesEveryFinishingStep() throws Exception {
        PullServer.Pull pull = pullAll("PU20481234", 40213);
        // Without the printed claim, the receipt scan, Manual Delivery and Customer Not Present
        // all give the same refusal.
        host.scan("PU20481234");
        assertEquals("You must print lost package claim", host.text(R.id.StatusTextView));
        host.tap("Manual Delivery");
        host.tap("YES");
        assertEquals("You must print lost package claim", host.text(R.id.StatusTextView));
        host.tap("Customer Not Present");
        assertEquals("You must print lost package claim", host.text(R.id.StatusTextView));
        // The refused Customer Not Present leaves no question open.
        assertEquals(null, host.dialog());
        assertEquals("PULLING", pull.Status);
    }

    @Test
    public void receiptScanIsLeftPaddedToFourAndDelivers() throws Exception {
        PullServer.Pull pull = pullAll("PU0057");
        // "57" is left-padded with zeros to "0057", which matches the transaction.
        host.scan("PU57");

        // statuses() is used because the queue check after a finished pull can replace the status
        // text before the test reads it.
        assertTrue(host.statuses().contains("0057 Recorded"));
        assertBackOnTheQueue();
        assertEquals("DELIVERED", pull.Status);
        // A receipt scan counts as a verified customer, so only manual delivery sets this flag.
        assertFalse(pull.ManuallyVerifiedCustomer);
    }

    @Test
    public void wrongReceiptIsRefused() throws Exception {
        PullServer.Pull pull = pullAll("PU20481234");
        // The scan must match the whole transaction number. 1234, the last four digits of
        // 20481234, is refused, while the padded 0057 above matched its whole number.
        host.scan("PU1234");

        assertEquals("Incorrect Customer Receipt", host.text(R.id.StatusTextView));
        assertEquals("PULLING", pull.Status);
    }

    @Test
    public void manualDeliveryShowsTheFullTransactionAndCustomer() throws Exception {
        PullServer.Pull pull = pullAll("PU20481234");
        assertFalse(host.shown(R.id.DeliveryPrintLostPackageClaimButton));
        host.tap("Manual Delivery");
        // The confirmation shows the full transaction number and ends with the customer's name.
        assertTrue(host.dialogMessage().contains("\n\n20481234\n\n"));
        assertTrue(host.dialogMessage().endsWith("\n\nDana Reyes"));
        host.tap("YES");

        assertTrue(host.statuses().contains("20481234 Recorded"));
        assertBackOnTheQueue();
        assertEquals("DELIVERED", pull.Status);
        assertTrue(pull.ManuallyVerifiedCustomer);
    }

    @Test
    public void customerNotPresentPrintsTheWaitSlipAndMarksThePull() throws Exception {
        PullServer.Pull pull = pullAll("PU20481234");
        host.tap("Customer Not Present");
        // The wait slip is printed on the tap, before the question. The question then asks about
        // the last four digits, 1234.
        assertTrue(host.serverOutput.toString().contains("---- WAITSLIP ----\nPull 1, Tran# 20481234, Dana Reyes\nCustomer # 1234\n"));
        assertTrue(host.dialogMessage().contains("You called out number 1234 multiple times?"));
        host.tap("YES");

        assertTrue(host.statuses().contains("20481234 Marked as Customer Not Present"));
        assertBackOnTheQueue();
        assertEquals("CUSTOMERNOTPRESENT", pull.Status);
    }

    @Test
    public void prepullPrintsItsTagAndIsRecordedAtTheScannedLocation() throws Exception {
        // Transaction 20490001 is the prepull, pull 3. Its name shows as "PrePull" and is empty on
        // the slip.
        PullServer.Pull pull = pullAll("PU20490001");
        assertEquals("PrePull", host.text(R.id.CustomerNameTextView));
        assertEquals("Print Prepull Tag", host.text(R.id.DeliveryActionTextView));
        host.tap("Print Prepull Tag");
        assertTrue(host.serverOutput.toString().contains("---- PREPULLSLIP ----\nPull 3 (prepull), Tran# 20490001, \n2 packages\n"));
        host.tap("YES");
        // After YES only the status stays shown, until a location is scanned.
        assertEquals("SCAN LOCATION WHERE YOU PUT PREPULL", host.text(R.id.StatusTextView));
        assertFalse(host.shown(R.id.PullStatsTableLayout));
        assertFalse(host.shown(R.id.DeliveryTableLayout));
        assertFalse(host.shown(R.id.PendingPullRequestsTextView));
        assertTrue(host.shown(R.id.StatusTextView));

        // Location barcodes start with "%", and the position is recorded without it as "PREPULL1".
        host.scan("%PREPULL1");
        assertTrue(host.statuses().contains("Prepull Recorded"));
        assertBackOnTheQueue();
        assertEquals("PREPULLED", pull.Status);
        assertEquals("PREPULL1", pull.PrepullPosition);
    }

    @Test
    public void aPrepullLocationTheServerRejectsIsScannedAgain() throws Exception {
        PullServer.Pull pull = pullAll("PU20490001");
        host.tap("Print Prepull Tag");
        host.tap("YES");
        // The server rejects "%Z9". The phase stays PREPULLLOCATIONSCAN, so the operator can scan
        // a location again.
        host.scan("%Z9");

        assertEquals("Error Bad Location.  Please try scanning prepull location again", host.text(R.id.StatusTextView));
        assertEquals("PREPULLLOCATIONSCAN", host.fragment().CurrentPhase);
        assertEquals("PULLING", pull.Status);
    }

    @Test
    public void aFinishingStepWithTheServerStoppedGivesCommErrorAndCanBeRetried() throws Exception {
        pullAll("PU20481234");
        // Stopping the server after the pull is worked makes the delivery request fail.
        host.server.stop();
        host.scan("PU20481234");

        assertEquals("Comm Error Please Try Again", host.text(R.id.StatusTextView));
        assertTrue(host.shown(R.id.DeliveryTableLayout));
        // ServerProcessing is cleared again, so a retry is not refused as still processing.
        assertFalse(host.fragment().ServerProcessing);
    }
}
