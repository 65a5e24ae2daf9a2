/*
 * Checks the app's start. On the ET45 model the portal opens full screen in a WebView with both
 * bridges and a fixed user agent suffix, and the shown page is restored after a recreation. Other
 * devices get a refusal dialog instead of the WebView. The shortcuts XML must declare five
 * actions, all aimed at MainActivity, and the listed resource ids must keep fixed values.
 */
package br.com.cynono.equipmenttest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The start on an ET45, the refusal elsewhere, the launcher shortcuts. */
public class MainActivityTest extends AppHarness {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test public void opensThePortalFullScreenOnAnEt45AndRestoresItAfterARecreation() {
        start(null);
        assertEquals(PORTAL, page().getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" BRUD-Equipment-Test/3.2.0-Android"));
        assertNotNull(page().getJavascriptInterface("BRUDPrint"));
        assertNotNull(page().getJavascriptInterface("BRUDScan"));

        // Pushing EQUIPMENT onto the shadow history makes it the current page, so after recreate
        // the activity must restore it instead of loading PORTAL.
        page().pushEntryToHistory(EQUIPMENT);
        controller.recreate();
        // recreate replaces the activity instance, so attach must pick up the new activity and its
        // WebView.
        attach();
        assertEquals(EQUIPMENT, page().getLastLoadedUrl());
    }

    @Test public void refusesOtherDevicesAndClosesOnFechar() {
        // Changing the model after the harness set ET45 makes the app refuse; the message ends
        // with the detected manufacturer and model.
        ShadowBuild.setManufacturer("Zebra");
        ShadowBuild.setModel("TC52");
        start(null);
        // The refusal leaves the content view empty, so attach found no WebView.
        assertNull(webView);
        assertEquals("Aplicativo exclusivo para Zebra ET45", dialogTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("Dispositivo detectado: Zebra TC52"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void offersFiveShortcutsThatStartMainActivity() throws Exception {
        start(null);
        List<String> shortcuts = new ArrayList<>();
        XmlResourceParser xml = activity.getResources().getXml(R.xml.shortcuts);
        String label = null;
        // Each shortcut tag sets the label from its short and long labels, and the intent tag
        // after it records its action, with the package prefix removed, paired with that label, so
        // the list follows the file's order.
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlResourceParser.START_TAG) continue;
            if ("shortcut".equals(xml.getName())) {
                // getAttributeResourceValue returns 0 when the attribute is missing, and
                // getString(0) would then throw.
                label = activity.getString(xml.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0))
                    + " / " + activity.getString(xml.getAttributeResourceValue(ANDROID, "shortcutLongLabel", 0));
            } else if ("intent".equals(xml.getName())) {
                assertEquals(MainActivity.class.getName(), xml.getAttributeValue(ANDROID, "targetClass"));
                shortcuts.add(xml.getAttributeValue(ANDROID, "action").replace(PACKAGE + ".", "") + ": " + label);
            }
        }
        assertEquals(List.of(
            "OPEN_ZEBRA_SCANNER: Ler equipamento / Ler QR do equipamento com o scanner integrado",
            "OPEN_CAMERA_SCANNER: Usar câmera / Ler QR do equipamento com a câmera",
            "OPEN_EQUIPMENT_SEARCH: Buscar equipamento / Buscar equipamento no portal",
            "CONFIGURE_BUTTONS: Botões / Configurar botões do dispositivo",
            "CONFIGURE_KIOSK: Modo exclusivo / Configurar modo exclusivo"), shortcuts);
    }

    @Test public void resourceIdsKeepTheirValues() {
        start(null);
        // Both arrays are compared position by position, so each literal must sit at the same
        // index as its resource constant.
        assertArrayEquals(new int[]{0x7f040000, 0x7f040001, 0x7f080001, 0x7f080009, 0x7f08000a, 0x7f08000b,
            0x7f08000c, 0x7f08000d, 0x7f08000e, 0x7f08000f, 0x7f080010, 0x7f080011, 0x7f080012, 0x7f080013,
            0x7f080015, 0x7f080016, 0x7f090000, 0x7f0b0000, 0x7f0b0001, 0x7f0b0002, 0x7f0b0003}, new int[]{
            R.drawable.app_icon_brand, R.drawable.app_icon_brand_v2, R.string.button_settings_explanation,
            R.string.device_admin_description, R.string.shortcut_camera_long, R.string.shortcut_camera_short,
            R.string.shortcut_kiosk_long, R.string.shortcut_kiosk_short, R.string.shortcut_scan_long,
            R.string.shortcut_scan_short, R.string.shortcut_search_long, R.string.shortcut_search_short,
            R.string.shortcut_settings_long, R.string.shortcut_settings_short, R.string.volume_down_label,
            R.string.volume_up_label, R.style.AppTheme, R.xml.data_extraction_rules,
            R.xml.device_admin_receiver, R.xml.network_security_config, R.xml.shortcuts});
        // Looking a string up by its literal id checks that the id resolves to the volume up label
        // text.
        assertEquals("Botão de volume para cima", activity.getString(0x7f080016));
    }
}
