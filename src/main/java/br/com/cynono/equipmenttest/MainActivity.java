/*
 * Hosts a single full-screen WebView that stays on one HTTPS portal host and links that page to
 * the device's hardware scanner service, the camera, printing, downloads and the volume keys. Scan
 * broadcasts, launch shortcuts and key presses are routed the same way: the request is parked in
 * pendingDecodedValue or pendingWebAction, the equipment page is loaded if needed, and
 * onPageFinished delivers the request through injected JavaScript shortly afterwards. Button
 * mappings and the kiosk password share one SharedPreferences file, which is null when onCreate
 * rejects the device model, so later callbacks check it first. Kiosk mode combines hidden system
 * bars, lock task and a salted password that is needed to leave it.
 */
package br.com.cynono.equipmenttest;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every method here runs on the main thread, except the JavascriptInterface methods. Those hop to
 * the main thread with runOnUiThread before they touch the WebView or show UI.
 */
public class MainActivity extends Activity {
    /**
     * Both the navigation filter in onCreate and isPortalUrl compare against this host without
     * regard to case. Changing it changes which pages stay inside the WebView and which may use
     * the camera, downloads, printing and the beep.
     */
    private static final String PORTAL_HOST = "asset-portal.example";
    private static final String PORTAL_URL = "https://" + PORTAL_HOST + "/";
    /**
     * isEquipmentPage accepts only a page query value of exactly "equipamentos". Pending scans and
     * actions therefore wait for this URL, and the singular "equipamento" page built by
     * directEquipmentUrl does not count.
     */
    private static final String EQUIPMENT_URL = PORTAL_URL + "?page=equipamentos";
    private static final String NEW_EQUIPMENT_URL = PORTAL_URL + "?page=equipamento-novo";
    private static final String DATAWEDGE_PACKAGE = "com.symbol.datawedge";
    private static final String DATAWEDGE_PROFILE = "BRUD Equipment-Test ET45";

    /**
     * The same action string goes into the INTENT plugin's intent_action and into the receiver
     * filter in onStart. Both must change together, or scans stop arriving.
     */
    private static final String SCAN_RESULT_ACTION = "br.com.cynono.equipmenttest.DATAWEDGE_SCAN";
    private static final String DATAWEDGE_API_ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String ACTION_OPEN_ZEBRA_SCANNER = "br.com.cynono.equipmenttest.OPEN_ZEBRA_SCANNER";
    private static final String ACTION_OPEN_EQUIPMENT_SEARCH = "br.com.cynono.equipmenttest.OPEN_EQUIPMENT_SEARCH";
    private static final String ACTION_OPEN_CAMERA_SCANNER = "br.com.cynono.equipmenttest.OPEN_CAMERA_SCANNER";
    private static final String ACTION_CONFIGURE_BUTTONS = "br.com.cynono.equipmenttest.CONFIGURE_BUTTONS";
    private static final String ACTION_CONFIGURE_KIOSK = "br.com.cynono.equipmenttest.CONFIGURE_KIOSK";

    /**
     * The request codes only need to differ from each other, so that onRequestPermissionsResult
     * and onActivityResult can tell their callbacks apart.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 40;

    private static final int FILE_CHOOSER_REQUEST = 41;
    /**
     * openCameraScanner starts with tries at 0 and retries while tries + 1 is below this limit.
     * That gives 20 attempts with 19 gaps of 350 ms, so about 6.65 s pass before the failure
     * toast.
     */
    private static final int CAMERA_SCAN_MAX_TRIES = 20;
    /**
     * This one file holds both the volume-key mappings and the kiosk flag, salt and hash.
     */
    private static final String PREFS_NAME = "et45_button_preferences";
    private static final String PREF_VOLUME_UP = "volume_up_action";
    private static final String PREF_VOLUME_DOWN = "volume_down_action";
    private static final String PREF_KIOSK_ENABLED = "kiosk_enabled";
    /**
     * The hash and the salt are stored as Base64 with NO_WRAP. isKioskEnabled also requires the
     * hash to be non-empty, so the flag alone does not lock the app.
     */
    private static final String PREF_KIOSK_HASH = "kiosk_master_hash";
    private static final String PREF_KIOSK_SALT = "kiosk_master_salt";

    /**
     * A deferred request that runs once the equipment page is showing. Only one can be pending: a
     * newer request overwrites the older one.
     */
    private enum WebAction { NONE, ZEBRA_SCAN, CAMERA_SCAN, FOCUS_SEARCH }
    /**
     * The declaration order doubles as the spinner position in the button dialog. Reordering the
     * constants is safe for stored values, which are saved by name(), but it changes the list
     * order.
     */
    private enum ButtonAction {
        SYSTEM("Comportamento normal"),
        ZEBRA_SCAN("Ler QR com scanner integrado"),
        CAMERA_SCAN("Ler QR com a câmera"),
        EQUIPMENT_SEARCH("Buscar equipamento"),
        NEW_EQUIPMENT("Cadastrar equipamento"),
        HOME("Início do sistema");

        final String label;
        ButtonAction(String label) { this.label = label; }
        /**
         * A missing value or a name that no longer matches a constant falls back to SYSTEM, so an
         * outdated preference restores the normal key behaviour instead of throwing.
         */
        static ButtonAction fromPreference(String value) {
            if (value == null) return SYSTEM;
            try { return valueOf(value); } catch (IllegalArgumentException error) { return SYSTEM; }
        }
    }
    /**
     * Stays null when onCreate stops at the model check. isKioskEnabled, showKioskSettingsDialog
     * and dispatchKeyEvent test for that.
     */
    private SharedPreferences buttonPreferences;

    private WebView webView;
    /**
     * Holds the WebView's pending file-chooser callback until onActivityResult answers it and
     * clears it. onShowFileChooser answers any older callback with null before replacing it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Parks a portal camera request while the runtime camera permission dialog is open.
     * onRequestPermissionsResult grants or denies it and then clears it.
     */
    private PermissionRequest pendingWebPermission;
    /**
     * The latest scan text not yet taken by the page. deliverPendingScan clears it only if it
     * still holds the same value, so a newer scan that arrives while the script runs is kept.
     */
    private String pendingDecodedValue;
    private WebAction pendingWebAction = WebAction.NONE;
    /**
     * Keeps onStart from registering the receiver twice and keeps onStop from unregistering a
     * receiver that was never registered.
     */
    private boolean scanReceiverRegistered;
    /**
     * All delayed work goes through this handler, so onDestroy can cancel every pending callback
     * at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Ignores broadcasts with any other action. It trims the decoded text and drops null or blank
     * results before handing them to acceptZebraScan.
     */
    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!SCAN_RESULT_ACTION.equals(intent.getAction())) return;
            final String label = intent.getStringExtra("com.symbol.datawedge.data_string");
            if (label != null && !label.trim().isEmpty()) {
                acceptZebraScan(label.trim());
            }
        }
    };

    /**
     * On an unsupported model only the dialog is shown: no WebView, preferences or delayed tasks
     * are created. The rest of the class relies on that early return.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isZebraEt45()) {
            showUnsupportedDeviceDialog();
            return;
        }

        buttonPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Drawing edge to edge makes the app place content itself. applySafeSystemInsets pads the
        // container so the page stays clear of the bars, cutout and keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.rgb(11, 11, 27));
        getWindow().setNavigationBarColor(Color.rgb(9, 9, 22));
        getWindow().getDecorView().setBackgroundColor(Color.rgb(9, 9, 22));

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(9, 9, 22));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(9, 9, 22));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        container.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);
        // Called after setContentView, so the inset request reaches a root that is attached to the
        // window.
        applySafeSystemInsets(container);

        final WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), container);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        // Keeps remote inspection of this WebView's contents turned off.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The app token is appended after the default user agent, so the standard engine
        // identification stays at the front.
        settings.setUserAgentString(settings.getUserAgentString() + " BRUD-Equipment-Test/3.2.0-Android");

        // These JavaScript names are removed again in onDestroy, and the scripts injected by
        // deliverPendingScan and openCameraScanner look up window.BRUDScan. Renaming one means
        // updating all of them.
        webView.addJavascriptInterface(new PrintBridge(), "BRUDPrint");
        webView.addJavascriptInterface(new ScanBridge(), "BRUDScan");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The portal's own session cookies are kept, and cookies from third-party origins inside
        // pages are refused.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only https with the exact host counts. http, other ports' hosts and subdomains
                // such as a.host all fall through to the kiosk check or the outside browser.
                boolean sameOrigin = "https".equalsIgnoreCase(uri.getScheme())
                    && PORTAL_HOST.equalsIgnoreCase(uri.getHost());
                if (sameOrigin) return false;
                // In kiosk mode an external link is swallowed with a toast, so no other app can
                // come to the front.
                if (isKioskEnabled()) {
                    Toast.makeText(MainActivity.this,
                        "Link externo bloqueado no modo exclusivo.",
                        Toast.LENGTH_SHORT).show();
                    return true;
                }
                openOutside(uri);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every page load. The 180 ms delay lets the loaded page finish its own
                // setup first, and deliverPendingActions does nothing unless the equipment page is
                // showing.
                mainHandler.postDelayed(() -> deliverPendingActions(), 180);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The work is moved to the UI thread, because handleWebPermission may start the
                // runtime permission request and store the pending request.
                runOnUiThread(() -> handleWebPermission(request));
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Only one chooser may be pending; cancel the previous one.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Multiple selection is allowed only when the page's input asked for it.
                    // onActivityResult accepts both one result and a list.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException error) {
                    // Cleared before returning false, so the callback that the WebView now
                    // considers unanswered is not invoked later by onActivityResult or by the next
                    // chooser.
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "Nenhum seletor de arquivos disponível.",
                        Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Downloads from anywhere else are handed to an outside app as a plain view intent and
            // never enqueued.
            if (!isPortalUrl(url)) {
                openOutside(Uri.parse(url));
                return;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The portal's cookie and user agent are copied onto the request, so the download
            // manager fetches the file within the same logged-in session as the page.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            // The same guessed file name serves as the notification title and as the file name in
            // the public Downloads folder.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(MainActivity.this, "Download iniciado.", Toast.LENGTH_SHORT).show();
        });

        // On a recreated activity the saved history and page replace the initial load of the
        // portal root.
        if (savedInstanceState == null) {
            webView.loadUrl(PORTAL_URL);
        } else {
            webView.restoreState(savedInstanceState);
        }

        // The identical profile configuration is broadcast twice, at 700 ms and at 3500 ms after
        // start. Nothing is sent when the scanner package is missing.
        if (isDataWedgeInstalled()) {
            mainHandler.postDelayed(this::configureDataWedgeProfile, 700);
            mainHandler.postDelayed(this::configureDataWedgeProfile, 3500);
        }
        // Launch intents wait 250 ms so the WebView and its clients are set up. Kiosk activation
        // follows at 550 ms; onResume schedules it again, and kioskActivationAttempted prevents a
        // second startLockTask.
        mainHandler.postDelayed(() -> handleLaunchIntent(getIntent()), 250);
        if (isKioskEnabled()) {
            mainHandler.postDelayed(this::activateKioskMode, 550);
        }
    }

    /**
     * A null model becomes "" and is rejected. Otherwise the check trims and upper-cases with
     * Locale.ROOT, so " et45 xyz" matches by prefix, while "XET45" does not.
     */
    private boolean isZebraEt45() {
        String model = Build.MODEL == null
            ? ""
            : Build.MODEL.trim().toUpperCase(Locale.ROOT);
        return model.startsWith("ET45");
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Its only button finishes the
     * activity and removes the task.
     */
    private void showUnsupportedDeviceDialog() {
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        new AlertDialog.Builder(this)
            .setTitle("Aplicativo exclusivo para Zebra ET45")
            .setMessage("Este APK usa o leitor e os botões do Zebra ET45 com Android 11 ou superior."
                + "\n\nDispositivo detectado: " + device)
            .setCancelable(false)
            .setPositiveButton("Fechar", (dialog, which) -> finishAndRemoveTask())
            .show();
    }

    /**
     * Pads the root by the system bars and cutout, adds 12 dp on top, and uses the larger of the
     * bar and keyboard heights at the bottom. With density 2.0 and a 48 px status bar, the top
     * padding is 48 + 24 = 72. Padding is set only when a value changes, and CONSUMED stops the
     * insets from reaching the WebView again.
     */
    private void applySafeSystemInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            int top = bars.top + dpToPx(12);
            int bottom = Math.max(bars.bottom, keyboard.bottom);
            if (view.getPaddingLeft() != bars.left || view.getPaddingTop() != top
                || view.getPaddingRight() != bars.right || view.getPaddingBottom() != bottom) {
                view.setPadding(bars.left, top, bars.right, bottom);
            }
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Rounds to the nearest pixel. For example, 12 dp at density 2.75 gives 33 px, and 22 dp at
     * 1.5 gives 33 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Applies the same scheme and host rule as the navigation filter. A string with no scheme, or
     * with no host, yields null there and is rejected.
     */
    private boolean isPortalUrl(String value) {
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme())
            && PORTAL_HOST.equalsIgnoreCase(uri.getHost());
    }

    private void openOutside(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Nenhum aplicativo para abrir este link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false before the first load and whenever the WebView is null. It checks the host and
     * the page parameter but not the scheme.
     */
    private boolean isEquipmentPage() {
        if (webView == null || webView.getUrl() == null) return false;
        Uri uri = Uri.parse(webView.getUrl());
        return PORTAL_HOST.equalsIgnoreCase(uri.getHost())
            && "equipamentos".equals(uri.getQueryParameter("page"));
    }

    /**
     * A package lookup with no flags. Any installed version counts as present.
     */
    private boolean isDataWedgeInstalled() {
        try {
            getPackageManager().getPackageInfo(DATAWEDGE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    /**
     * Builds one nested Bundle: the profile, an app list binding every activity of this package,
     * and three plugins that each reset their old settings. The plugins enable the QR, DataMatrix
     * and Code128 decoders, broadcast results as SCAN_RESULT_ACTION, and disable keystroke output.
     * No reply is read here, so a rejected configuration goes unnoticed.
     */
    private void configureDataWedgeProfile() {
        if (!isDataWedgeInstalled()) {
            Toast.makeText(this,
                "DataWedge não encontrado; a câmera continuará disponível.",
                Toast.LENGTH_LONG).show();
            return;
        }

        Bundle profile = new Bundle();
        profile.putString("PROFILE_NAME", DATAWEDGE_PROFILE);
        profile.putString("PROFILE_ENABLED", "true");
        profile.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        Bundle app = new Bundle();
        app.putString("PACKAGE_NAME", getPackageName());
        app.putStringArray("ACTIVITY_LIST", new String[]{"*"});
        profile.putParcelableArray("APP_LIST", new Bundle[]{app});

        ArrayList<Bundle> plugins = new ArrayList<>();

        Bundle barcode = new Bundle();
        barcode.putString("scanner_selection", "auto");
        barcode.putString("scanner_input_enabled", "true");
        barcode.putString("decoder_qrcode", "true");
        barcode.putString("decoder_datamatrix", "true");
        barcode.putString("decoder_code128", "true");
        Bundle barcodePlugin = new Bundle();
        barcodePlugin.putString("PLUGIN_NAME", "BARCODE");
        barcodePlugin.putString("RESET_CONFIG", "true");
        barcodePlugin.putBundle("PARAM_LIST", barcode);
        plugins.add(barcodePlugin);

        Bundle intent = new Bundle();
        intent.putString("intent_output_enabled", "true");
        intent.putString("intent_action", SCAN_RESULT_ACTION);
        intent.putString("intent_category", "android.intent.category.DEFAULT");
        intent.putString("intent_delivery", "2");
        Bundle intentPlugin = new Bundle();
        intentPlugin.putString("PLUGIN_NAME", "INTENT");
        intentPlugin.putString("RESET_CONFIG", "true");
        intentPlugin.putBundle("PARAM_LIST", intent);
        plugins.add(intentPlugin);

        // With keystroke output off, scan results reach the app only through the broadcast that
        // scanReceiver handles, not as typed text.
        Bundle keystroke = new Bundle();
        keystroke.putString("keystroke_output_enabled", "false");
        Bundle keystrokePlugin = new Bundle();
        keystrokePlugin.putString("PLUGIN_NAME", "KEYSTROKE");
        keystrokePlugin.putString("RESET_CONFIG", "true");
        keystrokePlugin.putBundle("PARAM_LIST", keystroke);
        plugins.add(keystrokePlugin);

        profile.putParcelableArrayList("PLUGIN_CONFIG", plugins);

        Intent apiIntent = new Intent(DATAWEDGE_API_ACTION);
        apiIntent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profile);
        apiIntent.putExtra("SEND_RESULT", "LAST_RESULT");
        apiIntent.putExtra("COMMAND_IDENTIFIER", "BRUD_ET45_PROFILE");
        sendBroadcast(apiIntent);
    }

    /**
     * When the scanner package is missing, the camera is used instead. Otherwise the soft trigger
     * only starts scanning, and the result arrives later through scanReceiver.
     */
    private void startZebraScanner() {
        if (!isDataWedgeInstalled()) {
            openCameraScanner();
            return;
        }
        Intent intent = new Intent(DATAWEDGE_API_ACTION);
        intent.putExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "START_SCANNING");
        sendBroadcast(intent);
        Toast.makeText(this, "Leitor integrado ativo: aponte para o QR do equipamento.",
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Away from the equipment page, the value waits in pendingDecodedValue until the page load
     * triggers deliverPendingActions. A second scan before that replaces the first.
     */
    private void acceptZebraScan(String value) {
        pendingDecodedValue = value;
        if (!isEquipmentPage()) {
            webView.loadUrl(EQUIPMENT_URL);
        } else {
            deliverPendingScan();
        }
    }

    /**
     * The scan is delivered before the action. The action is cleared before it runs, so a page
     * load that it causes cannot run it a second time. The hardware scan trigger gets another 180
     * ms delay.
     */
    private void deliverPendingActions() {
        if (!isEquipmentPage()) return;
        deliverPendingScan();
        if (pendingWebAction == WebAction.NONE) return;
        WebAction action = pendingWebAction;
        pendingWebAction = WebAction.NONE;
        switch (action) {
            case ZEBRA_SCAN:
                mainHandler.postDelayed(this::startZebraScanner, 180);
                break;
            case CAMERA_SCAN:
                openCameraScanner();
                break;
            case FOCUS_SEARCH:
                // Optional chaining makes the script do nothing if the page has no matching search
                // input. The Java escapes reach JavaScript as a double-quoted name value.
                webView.evaluateJavascript(
                    "document.querySelector('[data-equipment-search] input[name=\\\"q\\\"]')?.focus();",
                    null);
                break;
            default:
                break;
        }
    }

    /**
     * Offers the value to a page-side submitScan function. The value is embedded as a JSON string
     * literal, so quotes and backslashes in the scan are escaped.
     */
    private void deliverPendingScan() {
        final String value = pendingDecodedValue;
        if (value == null || webView == null) return;
        String script = "(function(){"
            + "if(window.BRUDScan&&typeof window.BRUDScan.submitScan==='function'){"
            + "window.BRUDScan.submitScan(" + JSONObject.quote(value) + ");"
            + "return true;}"
            + "return false;"
            + "})()";
        // If the page cannot take the scan, fall back to opening the equipment page directly.
        webView.evaluateJavascript(script, result -> {
            // The callback gets the script result as JSON text, so "true" means the page accepted
            // the scan. If a newer scan replaced the value meanwhile, neither branch runs and the
            // newer value stays pending.
            if ("true".equals(result) && value.equals(pendingDecodedValue)) {
                pendingDecodedValue = null;
            } else if (value.equals(pendingDecodedValue)) {
                // For example, scanning ABC on a page without submitScan gives "false", clears the
                // value and loads PORTAL_URL?page=equipamento&code=ABC.
                pendingDecodedValue = null;
                webView.loadUrl(directEquipmentUrl(value));
            }
        });
    }

    private String directEquipmentUrl(String value) {
        String code = value == null ? "" : value.trim();
        try {
            Uri parsed = Uri.parse(code);
            String candidate = parsed.getQueryParameter("code");
            if (candidate == null || candidate.trim().isEmpty()) {
                candidate = parsed.getQueryParameter("q");
            }
            if (candidate == null || candidate.trim().isEmpty()) {
                candidate = parsed.getQueryParameter("equipment_code");
            }
            if (candidate != null && !candidate.trim().isEmpty()) {
                code = candidate.trim();
            }
        } catch (RuntimeException ignored) {
        }
        return PORTAL_URL + "?page=equipamento&code=" + Uri.encode(code);
    }

    private void openCameraScanner() {
        openCameraScanner(0);
    }

    /**
     * The tries count rises only through the retry below. The script first uses a page openScanner
     * function, then clicks the first [data-qr-scanner] element, and reports false when neither
     * exists.
     */
    private void openCameraScanner(int tries) {
        if (!isEquipmentPage()) {
            requestEquipmentAction(WebAction.CAMERA_SCAN);
            return;
        }
        String script = "(function(){"
            + "if(window.BRUDScan&&typeof window.BRUDScan.openScanner==='function'){"
            + "window.BRUDScan.openScanner();return true;}"
            + "var b=document.querySelector('[data-qr-scanner]');"
            + "if(b){b.click();return true;}return false;"
            + "})()";
        // Retry while the page is still loading its scanner; stop once the user leaves it.
        webView.evaluateJavascript(script, result -> {
            if ("true".equals(result)) return;
            if (tries + 1 < CAMERA_SCAN_MAX_TRIES) {
                mainHandler.postDelayed(() -> {
                    // If the user navigates away between retries, the chain stops silently, with
                    // no toast.
                    if (isEquipmentPage()) openCameraScanner(tries + 1);
                }, 350);
            } else {
                Toast.makeText(this, "Leitor de QR da câmera indisponível nesta página.",
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Overwrites any earlier pending action. The action runs now if the equipment page is already
     * showing; otherwise the page load triggers it through onPageFinished.
     */
    private void requestEquipmentAction(WebAction action) {
        pendingWebAction = action;
        if (isEquipmentPage()) {
            deliverPendingActions();
        } else {
            webView.loadUrl(EQUIPMENT_URL);
        }
    }

    /**
     * Serves shortcut intents both from onCreate, after its delay, and from onNewIntent. Other
     * actions, including the normal launcher start, are ignored.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null || webView == null) return;
        String action = intent.getAction();
        if (ACTION_OPEN_ZEBRA_SCANNER.equals(action)) {
            requestEquipmentAction(WebAction.ZEBRA_SCAN);
        } else if (ACTION_OPEN_CAMERA_SCANNER.equals(action)) {
            requestEquipmentAction(WebAction.CAMERA_SCAN);
        } else if (ACTION_OPEN_EQUIPMENT_SEARCH.equals(action)) {
            requestEquipmentAction(WebAction.FOCUS_SEARCH);
        } else if (ACTION_CONFIGURE_BUTTONS.equals(action)) {
            showButtonSettingsDialog();
        } else if (ACTION_CONFIGURE_KIOSK.equals(action)) {
            showKioskSettingsDialog();
        }
    }

    /**
     * Scanner and search actions go through the equipment-page queue. The two navigation actions
     * load their URL directly, and SYSTEM does nothing here because dispatchKeyEvent already
     * handed the key to the system.
     */
    private void performButtonAction(ButtonAction action) {
        switch (action) {
            case ZEBRA_SCAN:
                requestEquipmentAction(WebAction.ZEBRA_SCAN);
                break;
            case CAMERA_SCAN:
                requestEquipmentAction(WebAction.CAMERA_SCAN);
                break;
            case EQUIPMENT_SEARCH:
                requestEquipmentAction(WebAction.FOCUS_SEARCH);
                break;
            case NEW_EQUIPMENT:
                webView.loadUrl(NEW_EQUIPMENT_URL);
                break;
            case HOME:
                webView.loadUrl(PORTAL_URL);
                break;
            case SYSTEM:
            default:
                break;
        }
    }

    private void showButtonSettingsDialog() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(22);
        form.setPadding(pad, dpToPx(8), pad, 0);

        TextView help = new TextView(this);
        help.setText(R.string.button_settings_explanation);
        help.setTextSize(15);
        help.setPadding(0, 0, 0, dpToPx(16));
        form.addView(help);

        // Labels are built in ordinal order, so spinner position i maps back to
        // ButtonAction.values()[i] when the user saves.
        String[] labels = new String[ButtonAction.values().length];
        for (int index = 0; index < ButtonAction.values().length; index++) {
            labels[index] = ButtonAction.values()[index].label;
        }

        TextView upLabel = new TextView(this);
        upLabel.setText(R.string.volume_up_label);
        form.addView(upLabel);
        // The stored name is turned back into a constant, with unknown or missing values becoming
        // SYSTEM, and its ordinal becomes the spinner's starting position.
        Spinner volumeUp = createActionSpinner(labels,
            ButtonAction.fromPreference(buttonPreferences.getString(PREF_VOLUME_UP,
                ButtonAction.SYSTEM.name())));
        form.addView(volumeUp);

        TextView downLabel = new TextView(this);
        downLabel.setText(R.string.volume_down_label);
        downLabel.setPadding(0, dpToPx(16), 0, 0);
        form.addView(downLabel);
        Spinner volumeDown = createActionSpinner(labels,
            ButtonAction.fromPreference(buttonPreferences.getString(PREF_VOLUME_DOWN,
                ButtonAction.SYSTEM.name())));
        form.addView(volumeDown);

        new AlertDialog.Builder(this)
            .setTitle("Botões do dispositivo")
            .setView(form)
            .setPositiveButton("Salvar", (ignored, which) -> {
                ButtonAction up = ButtonAction.values()[volumeUp.getSelectedItemPosition()];
                ButtonAction down = ButtonAction.values()[volumeDown.getSelectedItemPosition()];
                // Both keys are saved together, by constant name, through an asynchronous apply.
                // dispatchKeyEvent reads them on the next key press.
                buttonPreferences.edit()
                    .putString(PREF_VOLUME_UP, up.name())
                    .putString(PREF_VOLUME_DOWN, down.name())
                    .apply();
                Toast.makeText(this, "Botões personalizados.", Toast.LENGTH_SHORT).show();
            })
            .setNeutralButton("Como mapear", (ignored, which) -> showZebraMappingHelp())
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Selecting by ordinal relies on labels being in values() order, as showButtonSettingsDialog
     * builds them.
     */
    private Spinner createActionSpinner(String[] labels, ButtonAction selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item,
            labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected.ordinal());
        return spinner;
    }

    private void showZebraMappingHelp() {
        new AlertDialog.Builder(this)
            .setTitle("Botão programável")
            .setMessage("No dispositivo, abra Configurações > Botões > Botões programáveis. "
                + "Escolha o botão desejado, selecione Atalho de aplicativo e use um dos atalhos BRUD: "
                + "Ler equipamento, Usar câmera ou Buscar equipamento.\n\n"
                + "O botão físico de leitura pode permanecer como gatilho do scanner integrado.")
            .setPositiveButton("Entendi", null)
            .show();
    }

    /**
     * Returns false when preferences are null, because of the unsupported device, when the flag is
     * off, or when no hash is stored.
     */
    private boolean isKioskEnabled() {
        return buttonPreferences != null
            && buttonPreferences.getBoolean(PREF_KIOSK_ENABLED, false)
            && !buttonPreferences.getString(PREF_KIOSK_HASH, "").isEmpty();
    }

    /**
     * One SHA-256 pass over the salt bytes followed by the UTF-8 password bytes. Any failure is
     * rethrown unchecked, so callers either get a 32-byte digest or an exception.
     */
    private byte[] kioskPasswordHash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(password.getBytes(StandardCharsets.UTF_8));
            return digest.digest();
        } catch (Exception error) {
            throw new IllegalStateException("Não foi possível proteger a senha master.", error);
        }
    }

    /**
     * A fresh random 16-byte salt is drawn on every save, so the same password stores a different
     * hash each time. The flag is committed together with the salt and hash.
     */
    private void saveKioskPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        buttonPreferences.edit()
            .putString(PREF_KIOSK_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(PREF_KIOSK_HASH,
                Base64.encodeToString(kioskPasswordHash(salt, password), Base64.NO_WRAP))
            .putBoolean(PREF_KIOSK_ENABLED, true)
            .apply();
    }

    /**
     * A missing hash decodes to an empty array and fails the length check. Malformed Base64 throws
     * a RuntimeException, which is caught and returns false. The comparison uses
     * MessageDigest.isEqual.
     */
    private boolean verifyKioskPassword(String password) {
        try {
            byte[] salt = Base64.decode(buttonPreferences.getString(PREF_KIOSK_SALT, ""),
                Base64.NO_WRAP);
            byte[] expected = Base64.decode(buttonPreferences.getString(PREF_KIOSK_HASH, ""),
                Base64.NO_WRAP);
            return expected.length > 0 && MessageDigest.isEqual(expected, kioskPasswordHash(salt, password));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private DevicePolicyManager devicePolicyManager() {
        return (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    }

    private ComponentName deviceAdminComponent() {
        return new ComponentName(this, BrudDeviceAdminReceiver.class);
    }

    /**
     * Decides only the wording of the settings dialog. activateKioskMode itself checks for device
     * owner.
     */
    private boolean hasManagedKioskPermission() {
        DevicePolicyManager dpm = devicePolicyManager();
        return dpm != null && (dpm.isDeviceOwnerApp(getPackageName())
            || dpm.isLockTaskPermitted(getPackageName()));
    }

    /**
     * Any state other than NONE counts, so ordinary screen pinning and full lock task both report
     * true.
     */
    private boolean isLockTaskRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        return activityManager != null
            && activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * When hidden, the bars reappear briefly on a swipe and then hide again. Disabling simply
     * shows them.
     */
    private void applyKioskSystemUi(boolean enabled) {
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decor);
        if (enabled) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    /**
     * System bars are hidden on every call. Lock task is started at most once until
     * kioskActivationAttempted is reset by deactivateKioskMode or by the activation dialog.
     */
    private void activateKioskMode() {
        if (!isKioskEnabled() || isFinishing()) return;
        applyKioskSystemUi(true);
        if (isLockTaskRunning() || kioskActivationAttempted) return;

        // As device owner the app can whitelist itself for full lock task mode;
        // otherwise startLockTask falls back to ordinary screen pinning.
        DevicePolicyManager dpm = devicePolicyManager();
        if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
            try {
                dpm.setLockTaskPackages(deviceAdminComponent(), new String[]{getPackageName()});
                // A feature mask with no flag bits set is passed, leaving none of the optional
                // lock task features enabled.
                dpm.setLockTaskFeatures(deviceAdminComponent(), 0);
            } catch (SecurityException error) {
                Toast.makeText(this,
                    "O administrador do aparelho não autorizou o bloqueio corporativo.",
                    Toast.LENGTH_LONG).show();
            }
        }

        // Set before startLockTask, so an attempt that fails or is refused is not repeated on
        // every onResume.
        kioskActivationAttempted = true;
        try {
            startLockTask();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException error) {
            Toast.makeText(this,
                "Não foi possível iniciar o modo exclusivo neste aparelho.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each step ignores its own failure, so the bars are always shown again and the attempt flag
     * is always reset.
     */
    private void deactivateKioskMode() {
        try {
            // stopLockTask is called only when lock task is running.
            if (isLockTaskRunning()) stopLockTask();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {
        }

        DevicePolicyManager dpm = devicePolicyManager();
        if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
            try {
                // An empty package list removes this app from the lock task allowlist.
                dpm.setLockTaskPackages(deviceAdminComponent(), new String[0]);
            } catch (SecurityException ignored) {
            }
        }
        kioskActivationAttempted = false;
        applyKioskSystemUi(false);
    }

    private EditText kioskPasswordField(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        // Combining the text class with the password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return input;
    }

    /**
     * With kiosk enabled, the dialog asks for the current password to turn it off. Otherwise it
     * asks for a new password twice to turn it on.
     */
    private void showKioskSettingsDialog() {
        if (buttonPreferences == null || isFinishing()) return;
        boolean enabled = isKioskEnabled();
        boolean managed = hasManagedKioskPermission();

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(22);
        form.setPadding(padding, dpToPx(8), padding, 0);

        TextView help = new TextView(this);
        String mode = managed
            ? "Bloqueio corporativo disponível: o aparelho pode ficar dedicado somente ao BRUD."
            : "Modo comum: será usada a fixação de tela do Android. Para impedir completamente a saída, "
                + "provisione este APK como proprietário do dispositivo.";
        help.setText((enabled ? "Modo exclusivo ativado.\n\n" : "Modo exclusivo desativado.\n\n")
            + mode
            + "\n\nPara abrir esta configuração novamente, segure os dois botões de volume por 2,5 segundos.");
        help.setTextSize(15);
        help.setPadding(0, 0, 0, dpToPx(14));
        form.addView(help);

        EditText password = kioskPasswordField(enabled
            ? "Senha master atual"
            : "Nova senha master (mínimo 6 caracteres)");
        form.addView(password);

        EditText confirm = null;
        // The confirmation field exists only in enable mode; in disable mode it stays null.
        if (!enabled) {
            confirm = kioskPasswordField("Confirmar senha master");
            confirm.setPadding(0, dpToPx(8), 0, 0);
            form.addView(confirm);
        }

        final EditText finalConfirm = confirm;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Modo dedicado do Equipment-Test")
            .setView(form)
            .setPositiveButton(enabled ? "Desativar" : "Ativar", null)
            .setNegativeButton("Cancelar", null)
            .create();
        // The click listener is set after show so that invalid input keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(view -> {
                String value = password.getText().toString();
                if (enabled) {
                    if (!verifyKioskPassword(value)) {
                        password.setError("Senha master incorreta.");
                        return;
                    }
                    // The flag is cleared and the salt and hash are removed before lock task is
                    // stopped, so isKioskEnabled is already false for the callbacks that follow.
                    buttonPreferences.edit()
                        .putBoolean(PREF_KIOSK_ENABLED, false)
                        .remove(PREF_KIOSK_SALT)
                        .remove(PREF_KIOSK_HASH)
                        .apply();
                    deactivateKioskMode();
                    Toast.makeText(this, "Modo exclusivo desativado.", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    return;
                }

                // A new password needs at least 6 characters and must match the confirmation field
                // exactly, character for character.
                if (value.length() < 6) {
                    password.setError("Use pelo menos 6 caracteres.");
                    return;
                }
                if (finalConfirm == null || !value.equals(finalConfirm.getText().toString())) {
                    if (finalConfirm != null) finalConfirm.setError("As senhas não conferem.");
                    return;
                }
                saveKioskPassword(value);
                // The flag is reset so that activation proceeds even if an earlier attempt in this
                // activity already set it.
                kioskActivationAttempted = false;
                activateKioskMode();
                Toast.makeText(this,
                    managed
                        ? "Modo exclusivo corporativo ativado."
                        : "Fixação de tela ativada.",
                    Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }));
        dialog.show();
    }

    /**
     * Requests whose origin fails isPortalUrl are denied, as is any request that includes a
     * resource other than video capture. An empty resource list also ends with a denial.
     */
    private void handleWebPermission(PermissionRequest request) {
        String origin = request.getOrigin().toString();
        if (!isPortalUrl(origin)) {
            request.deny();
            return;
        }
        // Only camera capture requests from the portal are granted.
        boolean onlyCamera = false;
        for (String resource : request.getResources()) {
            if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                request.deny();
                return;
            }
            onlyCamera = true;
        }
        if (!onlyCamera) {
            request.deny();
            return;
        }
        // When the app already holds the camera permission, the grant happens at once. Otherwise
        // the request waits in pendingWebPermission for the runtime permission result.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            pendingWebPermission = request;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    /**
     * Skipped on unsupported devices, where onCreate built nothing. Registration is paired with
     * the unregistration in onStop, so scans arrive only while the activity is started.
     */
    @Override protected void onStart() {
        super.onStart();
        if (!isZebraEt45()) return;
        if (!scanReceiverRegistered) {
            IntentFilter filter = new IntentFilter(SCAN_RESULT_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ContextCompat.registerReceiver(this, scanReceiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
            scanReceiverRegistered = true;
        }
    }

    @Override protected void onStop() {
        if (scanReceiverRegistered) {
            unregisterReceiver(scanReceiver);
            scanReceiverRegistered = false;
        }
        super.onStop();
    }

    /**
     * Replacing the stored intent keeps getIntent current, so a later lookup sees the newest
     * shortcut.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * Page scripts call these methods on a WebView background thread, so any UI or WebView work
     * goes through runOnUiThread.
     */
    private final class ScanBridge {
        private long lastBeepAt = 0;

        @JavascriptInterface
        public void beepSuccess() {
            long now = SystemClock.elapsedRealtime();
            // Beeps less than 800 ms apart are dropped. Calls at 0, 500 and 900 ms play at 0 and
            // 900 only.
            if (now - lastBeepAt < 800) return;
            lastBeepAt = now;
            runOnUiThread(() -> {
                String url = webView.getUrl();
                // No sound plays unless the WebView is on a portal URL, checked on the UI thread
                // when the beep actually runs.
                if (url == null || !isPortalUrl(url)) return;
                ToneGenerator generator = new ToneGenerator(
                    AudioManager.STREAM_NOTIFICATION, 90);
                generator.startTone(ToneGenerator.TONE_PROP_ACK, 140);
                // Each beep creates its own generator and releases it 220 ms later, after the 140
                // ms tone has ended.
                webView.postDelayed(generator::release, 220);
            });
        }

        @JavascriptInterface
        public void configureButtons() {
            runOnUiThread(MainActivity.this::showButtonSettingsDialog);
        }

        @JavascriptInterface
        public void configureKiosk() {
            runOnUiThread(MainActivity.this::showKioskSettingsDialog);
        }
    }

    private final class PrintBridge {
        @JavascriptInterface
        public void printPage(String jobName) {
            runOnUiThread(() -> {
                String url = webView.getUrl();
                // Printing is refused unless the current page is a portal URL.
                if (url == null || !isPortalUrl(url)) {
                    Toast.makeText(MainActivity.this,
                        "A impressão só pode ser iniciada pela Central de impressão BRUD.",
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // Keeps letters, digits, spaces, dots, middle dots, underscores, parentheses and
                // hyphens, then trims. "Etiqueta #12/A" becomes "Etiqueta 12A". A null name, or
                // one left empty, falls back to the default.
                String safeName = jobName == null ? "Etiqueta BRUD" : jobName.replaceAll("[^\\p{L}\\p{N} .·_()-]", "").trim();
                if (safeName.isEmpty()) safeName = "Etiqueta BRUD";
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                // Prints whatever the WebView currently shows, using the cleaned name for both the
                // print job and its document adapter.
                printManager.print(safeName,
                    webView.createPrintDocumentAdapter(safeName), null);
            });
        }

        @JavascriptInterface
        public void openPrintSettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(MainActivity.this,
                        "As configurações de impressão não estão disponíveis neste Android.",
                        Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Only the two volume keys are handled; everything else goes to super. Their held state is
     * updated on every event. Without stored preferences, meaning an unsupported device, keys go
     * to super unchanged.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (buttonPreferences == null) {
            return super.dispatchKeyEvent(event);
        }

        String preferenceKey;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpPressed = event.getAction() != KeyEvent.ACTION_UP;
            preferenceKey = PREF_VOLUME_UP;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownPressed = event.getAction() != KeyEvent.ACTION_UP;
            preferenceKey = PREF_VOLUME_DOWN;
        } else {
            return super.dispatchKeyEvent(event);
        }

        // In kiosk mode the volume keys only serve the hold-both-keys exit gesture.
        if (isKioskEnabled()) {
            if (volumeUpPressed && volumeDownPressed
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
                mainHandler.removeCallbacks(kioskExitGesture);
                mainHandler.postDelayed(kioskExitGesture, 2_500);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                mainHandler.removeCallbacks(kioskExitGesture);
            }
            return true;
        }

        ButtonAction action = ButtonAction.fromPreference(
            buttonPreferences.getString(preferenceKey, ButtonAction.SYSTEM.name()));
        // A SYSTEM mapping hands the event to super, so the volume changes normally.
        if (action == ButtonAction.SYSTEM) {
            return super.dispatchKeyEvent(event);
        }
        // A mapped action fires once per physical press, on the first down. Repeats and the up
        // event are still consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            performButtonAction(action);
        }
        return true;
    }

    /**
     * Only the camera request that handleWebPermission started is answered here. The pending
     * request is cleared either way.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST && pendingWebPermission != null) {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingWebPermission.grant(
                    new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                pendingWebPermission.deny();
            }
            pendingWebPermission = null;
        }
    }

    /**
     * A multi-selection arrives as clip data; a single file arrives as the data URI. A cancel or
     * an empty result is reported as null, and the callback is cleared after being answered once.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            List<Uri> uris = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            fileCallback = null;
        }
    }

    /**
     * Saves the WebView history into the same bundle that onCreate passes to restoreState.
     */
    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pending delayed tasks are cancelled first, so none can reach the WebView after it is
     * destroyed.
     */
    @Override protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.removeJavascriptInterface("BRUDPrint");
            webView.removeJavascriptInterface("BRUDScan");
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Prevents repeated startLockTask calls from onCreate, onResume and the settings dialog.
     */
    private boolean kioskActivationAttempted;
    /**
     * Kept up to date by dispatchKeyEvent for the two-key kiosk exit gesture.
     */
    private boolean volumeUpPressed;
    private boolean volumeDownPressed;
    /**
     * Runs 2.5 s after both keys are held. It checks again that kiosk is enabled and both keys are
     * still down before opening the password dialog.
     */
    private final Runnable kioskExitGesture = () -> {
        if (isKioskEnabled() && volumeUpPressed && volumeDownPressed) {
            showKioskSettingsDialog();
        }
    };

    /**
     * Back walks the WebView history first. At the oldest page, kiosk mode blocks leaving the app
     * and shows how to exit instead.
     */
    @Override public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (isKioskEnabled()) {
            Toast.makeText(this,
                "Saída bloqueada. Segure os dois botões de volume para usar a senha master.",
                Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores kiosk mode every time the activity returns to the foreground. If lock task is
     * already running or was attempted, activateKioskMode only hides the bars.
     */
    @Override protected void onResume() {
        super.onResume();
        if (isKioskEnabled()) {
            mainHandler.postDelayed(this::activateKioskMode, 250);
        }
    }
}
