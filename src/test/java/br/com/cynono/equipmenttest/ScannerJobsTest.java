/*
 * Tests scanning: the scanner profile set up at start, the built-in and camera scanner shortcuts,
 * codes arriving as DATAWEDGE_SCAN broadcasts, and the equipment search shortcut. The app's calls
 * to the scanner service are read back from the broadcasts it sent with the service's API action.
 * Scans are simulated by broadcasting the scan action with the data string extra, and the page's
 * answers to the app's scripts are given with answer.
 */
package br.com.cynono.equipmenttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The DataWedge profile, the built-in scanner, scanned codes, the camera, the search. */
public class ScannerJobsTest extends AppHarness {
    private static final String SCAN = PACKAGE + ".DATAWEDGE_SCAN";

    private List<Intent> dataWedgeCalls() {
        // Every broadcast the app sent with the scanner API action, oldest first.
        return shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> "com.symbol.datawedge.api.ACTION".equals(intent.getAction()))
            .collect(Collectors.toList());
    }

    private void scan(String value) {
        // The extra carries the scanned text; the app reacts only while its receiver is
        // registered.
        app.sendBroadcast(new Intent(SCAN).putExtra("com.symbol.datawedge.data_string", value));
        idle();
    }

    @Test public void setsUpTheDataWedgeProfileOnlyWhereDataWedgeIsInstalled() {
        start(null);
        assertTrue(dataWedgeCalls().isEmpty());

        installDataWedge();
        start(null);
        // The first API call carries the SET_CONFIG bundle; the plugins come in the order BARCODE,
        // INTENT, KEYSTROKE, and the INTENT plugin sends SCAN back to the app.
        Bundle profile = dataWedgeCalls().get(0).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("BRUD Equipment-Test ET45", profile.getString("PROFILE_NAME"));
        assertEquals(PACKAGE, ((Bundle) profile.getParcelableArray("APP_LIST")[0]).getString("PACKAGE_NAME"));
        ArrayList<Bundle> plugins = profile.getParcelableArrayList("PLUGIN_CONFIG");
        assertEquals(List.of("BARCODE", "INTENT", "KEYSTROKE"),
            plugins.stream().map(plugin -> plugin.getString("PLUGIN_NAME")).collect(Collectors.toList()));
        assertEquals(SCAN, plugins.get(1).getBundle("PARAM_LIST").getString("intent_action"));
    }

    @Test public void builtInScannerOpensTheEquipmentPageThenTriggersTheScan() {
        installDataWedge();
        start("OPEN_ZEBRA_SCANNER");
        assertEquals(EQUIPMENT, webView.getUrl());
        pageFinished();
        // The trigger is the latest API call, made after the profile and only once the equipment
        // page has finished loading.
        Intent trigger = dataWedgeCalls().get(dataWedgeCalls().size() - 1);
        assertEquals("START_SCANNING", trigger.getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));
        assertEquals("Leitor integrado ativo: aponte para o QR do equipamento.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void builtInScannerFallsBackToTheCameraWithoutDataWedge() {
        start(null);
        // newIntent on the running activity handles the shortcut too; without the scanner service
        // the camera script runs and no API call is made.
        controller.newIntent(new Intent(PACKAGE + ".OPEN_ZEBRA_SCANNER"));
        pageFinished();
        assertTrue(page().getLastEvaluatedJavascript().contains("openScanner"));
        assertTrue(dataWedgeCalls().isEmpty());
    }

    @Test public void scannedCodeGoesToThePageOrOpensTheEquipmentDirectly() {
        start(null);
        // Spaces around the code are trimmed before it is passed to submitScan.
        scan("  EQ-0042 ");
        assertEquals(EQUIPMENT, webView.getUrl());
        pageFinished();
        assertTrue(page().getLastEvaluatedJavascript().contains("submitScan(\"EQ-0042\")"));
        // "true" means the page took the code, so the app stays on EQUIPMENT; "false" makes it
        // open the equipment page with the code URL-encoded, "EQ 7/B" as EQ%207%2FB.
        answer("true");
        assertEquals(EQUIPMENT, webView.getUrl());

        scan("EQ 7/B");
        answer("false");
        assertEquals(PORTAL + "?page=equipamento&code=EQ%207%2FB", webView.getUrl());
    }

    @Test public void directLinkTakesTheCodeFromAScannedLink() {
        start(null);
        // The code is taken from a scanned link's code, q or equipment_code parameter, other
        // parameters being ignored.
        for (String parameter : new String[]{"code", "q", "equipment_code"}) {
            webView.loadUrl(EQUIPMENT);
            scan("https://asset-portal.example/e?other=1&" + parameter + "=EQ-9");
            answer("false");
            assertEquals(PORTAL + "?page=equipamento&code=EQ-9", webView.getUrl());
        }
    }

    @Test public void blankScansAreIgnored() {
        start(null);
        scan("   ");
        assertEquals(PORTAL, webView.getUrl());
    }

    @Test public void scanReceiverListensOnAnEt45OnlyWhileStarted() {
        start(null);
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(SCAN)).isEmpty());
        // The receiver is unregistered on stop, so a later scan changes nothing; on another model
        // it is never registered.
        controller.pause().stop();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(SCAN)).isEmpty());
        scan("EQ-1");
        assertEquals(PORTAL, webView.getUrl());

        ShadowBuild.setModel("TC52");
        start(null);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(SCAN)).isEmpty());
    }

    @Test public void cameraScannerIsTriedAgainWhileThePageIsNotReadyButNotForever() {
        start("OPEN_CAMERA_SCANNER");
        assertEquals(EQUIPMENT, webView.getUrl());
        pageFinished();
        String script = page().getLastEvaluatedJavascript();
        assertTrue(script.contains("openScanner") && script.contains("[data-qr-scanner]"));
        Object firstTry = page().getLastEvaluatedJavascriptCallback();
        // "false" means the page's scanner is not ready: the app evaluates the script again with a
        // new callback, and "true" ends the retries.
        answer("false");
        Object secondTry = page().getLastEvaluatedJavascriptCallback();
        assertNotEquals(firstTry, secondTry);
        answer("true");
        assertEquals(secondTry, page().getLastEvaluatedJavascriptCallback());

        controller.newIntent(new Intent(PACKAGE + ".OPEN_CAMERA_SCANNER"));
        // After twenty false answers no new script is evaluated and a toast says the camera
        // scanner is unavailable.
        for (int tries = 1; tries < 20; tries++) answer("false");
        Object lastTry = page().getLastEvaluatedJavascriptCallback();
        answer("false");
        assertEquals(lastTry, page().getLastEvaluatedJavascriptCallback());
        assertEquals("Leitor de QR da câmera indisponível nesta página.", ShadowToast.getTextOfLatestToast());

        controller.newIntent(new Intent(PACKAGE + ".OPEN_CAMERA_SCANNER"));
        // Answering without idling leaves the retry pending; loading PORTAL then shows that this
        // retry does not take the WebView back to EQUIPMENT.
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        webView.loadUrl(PORTAL);
        idle();
        assertEquals(PORTAL, webView.getUrl());
    }

    @Test public void equipmentSearchFocusesTheSearchField() {
        start("OPEN_EQUIPMENT_SEARCH");
        assertEquals(EQUIPMENT, webView.getUrl());
        pageFinished();
        assertTrue(page().getLastEvaluatedJavascript().contains("[data-equipment-search]"));
        // The focus call uses optional chaining, so a page without the search field does nothing.
        assertTrue(page().getLastEvaluatedJavascript().endsWith("?.focus();"));
    }
}
