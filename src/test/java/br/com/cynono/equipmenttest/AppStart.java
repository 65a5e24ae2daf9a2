package br.com.cynono.equipmenttest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: opens the app as the launcher does on an ET45 and prints what it shows.
 * Run it with {@code mvn test -Dtest=AppStart}; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ShadowBuild.setModel("ET45");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() > 0) {
            WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Diálogo: " + shadowOf(dialog).getTitle());
        }
    }
}
