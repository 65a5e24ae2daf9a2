/*
 * Tests what the app does for the page besides loading it: link routing and back navigation,
 * camera access for the portal, file input, downloads, printing through the BRUDPrint bridge and
 * the success beep through BRUDScan. Hand-built PermissionRequest and FileChooserParams objects
 * are passed to the app's WebChromeClient, and PrintRecorder shadows PrintManager so print calls
 * are recorded, not run. uploads collects, in order, each array the app hands to the file
 * callback, with null for a cancel. Started activities and their results are checked through the
 * shadow application and activity.
 */
package br.com.cynono.equipmenttest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** Links, the portal's camera, uploads, downloads, printing and the beep. */
@Config(shadows = PageServicesTest.PrintRecorder.class)
public class PageServicesTest extends AppHarness {

    /** Android's print service: takes the job names that it is given. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * One recorder exists per PrintManager object; printJobs reads the one behind the
         * activity's print service.
         */
        final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** The page's request for a device resource, as the WebView hands it to the app. */
    private static final class WebPermission extends PermissionRequest {
        final String origin;
        final String[] resources;
        /**
         * Stays "none" until the app answers, so a pending request differs from a grant or a deny.
         */
        String answer = "none";

        WebPermission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Records the granted resources joined by commas, for one resource "grant " followed by
         * its name.
         */
        @Override public void grant(String[] granted) { answer = "grant " + String.join(",", granted); }
        @Override public void deny() { answer = "deny"; }
    }

    /** The page's file input. */
    private static final class FileInput extends WebChromeClient.FileChooserParams {
        final int mode;

        FileInput(int mode) { this.mode = mode; }

        @Override public int getMode() { return mode; }
        /**
         * Accept types are fixed to images; the tests check only the intent's category and the
         * multiple-selection extra.
         */
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        }
    }

    private WebPermission askFor(String origin, String... resources) {
        WebPermission request = new WebPermission(origin, resources);
        page().getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    private final List<Uri[]> uploads = new ArrayList<>();

    private boolean chooseFiles(int mode) {
        // Each result the app delivers is appended to uploads; a cancelled chooser appends null.
        ValueCallback<Uri[]> callback = uploads::add;
        return page().getWebChromeClient().onShowFileChooser(webView, callback, new FileInput(mode));
    }

    private void returnFiles(int resultCode, Intent data) {
        // Takes the oldest started-for-result activity off the shadow's queue, so each returnFiles
        // answers one chooseFiles.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            resultCode, data);
    }

    private List<String> printJobs() {
        // Shadow.extract returns the PrintRecorder bound to that PrintManager, whose list grows
        // with every print call.
        PrintRecorder recorder = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        return recorder.jobs;
    }

    @Test public void portalLinksStayInTheAppOthersOpenOutsideAndBackWalksTheHistory() {
        start(null);
        // A portal link is left to the WebView (false) and starts no activity.
        assertFalse(followLink(PORTAL + "?page=relatorios"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Another host and the portal host over http both count as outside: each is consumed and
        // opened with ACTION_VIEW.
        for (String outside : new String[]{"https://outro.example/", "http://asset-portal.example/"}) {
            assertTrue(followLink(outside));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // checkActivities(true) makes starting an activity without a handler throw, which the app
        // turns into a toast.
        shadowOf(app).checkActivities(true);
        assertTrue(followLink("mailto:suporte@outro.example"));
        assertEquals("Nenhum aplicativo para abrir este link.", ShadowToast.getTextOfLatestToast());

        // With history a back press calls goBack once; without history it finishes the activity.
        page().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        page().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void portalCameraRequestIsGrantedAtOnceOrAfterAndroidsPermission() {
        start(null);
        // With camera permission already held, the portal's video request is granted at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            askFor(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WebPermission request = askFor(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Without the permission the request stays pending while Android is asked for CAMERA; the
        // grant comes only when the result arrives with the same request code.
        assertEquals("none", request.answer);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, request.answer);
    }

    @Test public void otherCameraRequestsAreDenied() {
        start(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Denied for another origin, for audio asked together with video and for no resources at
        // all, even with camera permission held.
        assertEquals("deny", askFor("https://outro.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);
        assertEquals("deny", askFor(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer);
        assertEquals("deny", askFor(PORTAL).answer);

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WebPermission request = askFor(PORTAL, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", request.answer);
    }

    @Test public void fileInputGetsTheChosenFilesOrNothing() {
        start(null);
        assertTrue(chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertTrue(chooser.hasCategory(Intent.CATEGORY_OPENABLE));
        // MODE_OPEN_MULTIPLE sets the multiple extra to true and MODE_OPEN sets it to false, which
        // is why the second check reads it with a default of true.
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent several = new Intent();
        // Several files arrive as ClipData items and one file as the intent's data; the app turns
        // both into Uri arrays.
        several.setClipData(ClipData.newRawUri("", Uri.parse("content://fotos/1")));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://fotos/2")));
        returnFiles(Activity.RESULT_OK, several);

        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        assertFalse(shadowOf(activity).peekNextStartedActivityForResult().intent
            .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        returnFiles(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos/3")));

        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // A cancel delivers null as the third entry, so the callback is answered once per chooser.
        returnFiles(Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{Uri.parse("content://fotos/1"), Uri.parse("content://fotos/2")}, uploads.get(0));
        assertArrayEquals(new Uri[]{Uri.parse("content://fotos/3")}, uploads.get(1));
        assertNull(uploads.get(2));
        assertEquals(3, uploads.size());
    }

    @Test public void fileInputWithoutAChooserShowsAToast() {
        start(null);
        shadowOf(app).checkActivities(true);
        // With no handler for the chooser the app returns false and never calls the callback.
        assertFalse(chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals("Nenhum seletor de arquivos disponível.", ShadowToast.getTextOfLatestToast());
        assertTrue(uploads.isEmpty());
    }

    @Test public void portalFilesAreDownloadedOthersOpenOutside() {
        start(null);
        String file = PORTAL + "arquivos/laudo.pdf";
        // The cookie set for the file's URL must reach the download request's headers, along with
        // the user agent passed to onDownloadStart.
        CookieManager.getInstance().setCookie(file, "sessao=abc");
        page().getDownloadListener().onDownloadStart(file, "Agente", "attachment; filename=\"laudo.pdf\"",
            "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        // The first row of the query gives the id under which the shadow download manager keeps
        // the request.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads)
            .getRequest(queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        assertEquals(file, request.getUri().toString());
        assertTrue(request.getRequestHeaders().toString().contains("Cookie sessao=abc"));
        assertTrue(request.getRequestHeaders().toString().contains("User-Agent Agente"));
        // The file name from the content disposition, laudo.pdf, goes into the public downloads
        // directory.
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/laudo.pdf"));
        assertEquals("Download iniciado.", ShadowToast.getTextOfLatestToast());

        // A file from another host is not queued, so the count stays 1; its URL is opened in
        // another app, or a toast shows when none can handle it.
        page().getDownloadListener().onDownloadStart("https://outro.example/a.pdf", "Agente", null, "application/pdf", 1);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://outro.example/a.pdf", shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);
        page().getDownloadListener().onDownloadStart("https://outro.example/b.pdf", "Agente", null, "application/pdf", 1);
        assertEquals("Nenhum aplicativo para abrir este link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void printsThePortalPageUnderACleanedName() throws Exception {
        start(null);
        // "#", "<" and ">" are dropped, so the first name becomes "Etiqueta 12 EQ-7 (lote·A)";
        // "<#>", which leaves nothing, and null both give "Etiqueta BRUD".
        callBridge("BRUDPrint", "printPage", "Etiqueta #12 <EQ-7> (lote·A)");
        callBridge("BRUDPrint", "printPage", "<#>");
        callBridge("BRUDPrint", "printPage", (Object) null);
        assertEquals(List.of("Etiqueta 12 EQ-7 (lote·A)", "Etiqueta BRUD", "Etiqueta BRUD"), printJobs());

        // Off the portal, printing is refused with a toast and no job is recorded.
        webView.loadUrl("https://outro.example/");
        callBridge("BRUDPrint", "printPage", "Etiqueta");
        assertEquals(3, printJobs().size());
        assertEquals("A impressão só pode ser iniciada pela Central de impressão BRUD.",
            ShadowToast.getTextOfLatestToast());
    }

    @Test public void opensPrintSettingsOrSaysThatAndroidHasNone() throws Exception {
        start(null);
        callBridge("BRUDPrint", "openPrintSettings");
        // With a handler the print settings screen starts; with no handler a toast says they are
        // not available.
        assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true);
        callBridge("BRUDPrint", "openPrintSettings");
        assertEquals("As configurações de impressão não estão disponíveis neste Android.",
            ShadowToast.getTextOfLatestToast());
    }

    @Test public void beepsOnThePortalAtMostOnceIn800Milliseconds() throws Exception {
        start(null);
        // The clock is moved 1 s first so the first beep plays; a call 700 ms later falls inside
        // the 800 ms window and is dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        callBridge("BRUDScan", "beepSuccess");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(android.media.ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        callBridge("BRUDScan", "beepSuccess");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Off the portal, beepSuccess plays nothing even after the window has passed.
        webView.loadUrl("https://outro.example/");
        callBridge("BRUDScan", "beepSuccess");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }
}
