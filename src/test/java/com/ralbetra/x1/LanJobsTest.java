/*
 * Runs the SmartHome screen's bridge against local stubs: xonedetect searches for a device
 * answered by SsdpDeviceStub and reports matches to the page as MSearchResult calls, and
 * validateAKey posts the key to SdaValidationServerStub and hands the answer to
 * receiveSdaValidation. The search runs on a background thread, so the tests collect page calls
 * over time and watch live thread stacks to see when the search has ended.
 */
package com.ralbetra.x1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralbetra.x1.stubs.SdaValidationServerStub;
import com.ralbetra.x1.stubs.SsdpDeviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.util.Arrays;

/** Device discovery and A-key validation, with the stand-ins of stubs/ on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LanJobsTest {
    /**
     * The stub answers from this machine, so the reported address is 127.0.0.1.
     */
    private static final String FOUND = "javascript:window.Gira.OS.MSearchResult('127.0.0.1')";

    /**
     * Looks for any live thread whose stack holds a method named xonedetect in a class whose name
     * ends with LookupMechanism.
     */
    private static boolean searching() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("xonedetect") && frame.getClassName().endsWith("LookupMechanism")));
    }

    private static void stopAndWait(SmartHomeAppJavascriptInterface app, SsdpDeviceStub device) throws Exception {
        app.stopDetecting();
        // stopDetecting alone does not wake a searcher blocked in receive; a fresh answer lets it
        // see the stop.
        device.answerAgain(); // ends the searcher's pending receive
        // Gives the search up to 100 × 20 ms (2 s) to end.
        for (int i = 0; i < 100 && searching(); i++) {
            Thread.sleep(20);
        }
        assertFalse(searching());
    }

    @Test
    public void xonedetectReportsAVisuDeviceAndStopDetectingEndsTheSearch() throws Exception {
        Page page = new Page(SmartHomeMainActivity.class).ready();
        SmartHomeAppJavascriptInterface app = page.bridge("AndroidApp");
        try (SsdpDeviceStub device = new SsdpDeviceStub(SsdpDeviceStub.VISU_DESCRIPTION)) {
            app.xonedetect();
            String calls = page.awaitCall(FOUND, 5000);
            assertTrue(calls, calls.contains(FOUND));
            stopAndWait(app, device);
            // Binding a new socket on the searcher's port fails with an exception if the search
            // still holds that port.
            new DatagramSocket(device.lastSearcher().getPort()).close(); // the search let its socket go
        }
    }

    @Test
    public void aDeviceThatIsNeitherVisuNorTheModelIsNotReported() throws Exception {
        Page page = new Page(SmartHomeMainActivity.class).ready();
        SmartHomeAppJavascriptInterface app = page.bridge("AndroidApp");
        String other = "<root><device><capabilities>Audio</capabilities><modelNumber>GIGSRVKX01</modelNumber></device></root>";
        try (SsdpDeviceStub device = new SsdpDeviceStub(other)) {
            app.xonedetect();
            // Waits 1.5 s so the search has time to get this device's answer before the test
            // checks that it was not reported.
            String calls = Page.joined(page.callsWithin(1500));
            assertFalse(calls, calls.contains("MSearchResult"));
            stopAndWait(app, device);
        }
    }

    @Test
    public void validateAKeyPostsTheKeyAndHandsTheAnswerToThePage() throws Exception {
        Page page = new Page(SmartHomeMainActivity.class).ready();
        AppJavascriptInterface app = page.bridge("AndroidApp");
        // Port 0 lets the system pick a free port, which is read back through port().
        try (SdaValidationServerStub server = new SdaValidationServerStub(0)) {
            app.validateAKey("{\"akey\":\"AK-1234\"}", "sda.test:" + server.port());
            String calls = page.awaitCall("receiveSdaValidation", 5000);
            assertEquals("{\"akey\":\"AK-1234\"}", server.lastRequestBody());
            // The stub's answer reaches the page as receiveSdaValidation with {"valid": false};
            // the test checks only the start of the call.
            assertTrue(calls, calls.contains("javascript:window.Gira.OS.receiveSdaValidation({\"valid\": false}"));
        }
    }
}
