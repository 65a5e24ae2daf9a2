/*
 * Launches the app as the launcher does and prints the URL the WebView last loaded and the title
 * of any showing dialog, asserting nothing.
 */
package br.com.cynono.equipmenttest;

import org.junit.Test;

/**
 * The start: opens the app as the launcher does on an ET45 and prints what it shows.
 * Run it with {@code mvn test -Dtest=AppStart}; its name keeps it out of the test suite.
 */
public class AppStart extends AppHarness {
    @Test
    public void start() {
        start(null);
        if (webView != null) {
            System.out.println("WebView: " + page().getLastLoadedUrl());
        }
        if (dialog() != null && dialog().isShowing()) {
            System.out.println("Diálogo: " + dialogTitle());
        }
    }
}
