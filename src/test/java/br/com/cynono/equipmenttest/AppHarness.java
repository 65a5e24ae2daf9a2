/*
 * Drives MainActivity under Robolectric on a simulated device whose model is set to ET45 before
 * each test, so subclasses can act as the page, the user and the system. start builds and sets up
 * the activity from an Intent, and attach reads the activity and its WebView from the content
 * view. Helpers that trigger app work then advance the main looper, so posted and delayed tasks
 * run. The WebView's shadow stands in for the page: it returns the app's clients, bridges and last
 * script callback, so tests finish loads, answer scripts and call bridges by hand.
 */
package br.com.cynono.equipmenttest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does on an ET45 and plays the portal page through the WebView's shadow. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String PACKAGE = "br.com.cynono.equipmenttest";
    static final String PORTAL = "https://asset-portal.example/";
    static final String EQUIPMENT = PORTAL + "?page=equipamentos";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    /**
     * Runs before each test, so the activity sees this model at creation; a subclass may change
     * the model after this and before start.
     */
    @Before public void onEt45() {
        ShadowBuild.setModel("ET45");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package under the scanner service's name with the shadow package manager; it
     * must run before start to affect startup checks.
     */
    void installDataWedge() {
        PackageInfo dataWedge = new PackageInfo();
        dataWedge.packageName = "com.symbol.datawedge";
        shadowOf(app.getPackageManager()).installPackage(dataWedge);
    }

    /** Starts the app from the launcher (action null) or from a shortcut's action. */
    void start(String action) {
        // A shortcut action is prefixed with the package, so "CONFIGURE_KIOSK" becomes PACKAGE +
        // ".CONFIGURE_KIOSK".
        Intent intent = action == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(PACKAGE + "." + action);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        attach();
    }

    /** Takes the activity that the controller holds now, and its WebView. */
    void attach() {
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view's first child; an empty
        // content view, as when the app refuses the device, gives null.
        webView = content.getChildCount() == 0 ? null
            : (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        idle();
    }

    void idle() {
        // Four simulated seconds by default, enough for delayed retries and timers that the app
        // posts after an action.
        idle(4_000);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    ShadowWebView page() {
        return shadowOf(webView);
    }

    /** The page that the WebView was last sent to has finished loading. */
    void pageFinished() {
        // The shadow never finishes loads on its own, so the app's own WebViewClient is called
        // with the current URL.
        page().getWebViewClient().onPageFinished(webView, webView.getUrl());
        idle();
    }

    /** The page answers the script that the app evaluated last. */
    void answer(String result) {
        page().getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        idle();
    }

    /** The page calls a method of one of the app's bridges, as its JavaScript would. */
    void callBridge(String bridge, String method, Object... args) throws Exception {
        Object target = page().getJavascriptInterface(bridge);
        for (Method candidate : target.getClass().getMethods()) {
            // Every public method with that name is invoked with the same arguments; a bridge name
            // that is not registered gives null and a NullPointerException.
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(target, args);
            }
        }
        // idle(0) runs only what is due now, leaving delayed work pending.
        idle(0);
    }

    /** The user taps a link to url in the page; true where the app keeps it from the WebView. */
    boolean followLink(String url) {
        // The proxy answers only getUrl; every other WebResourceRequest method returns null.
        return page().getWebViewClient().shouldOverrideUrlLoading(webView,
            (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : null));
    }

    boolean press(int keyCode, int action) {
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    CharSequence dialogTitle() {
        return shadowOf(dialog()).getTitle();
    }
}
