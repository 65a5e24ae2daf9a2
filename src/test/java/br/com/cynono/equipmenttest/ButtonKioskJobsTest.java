/*
 * Tests the volume-button mapping and kiosk mode through the dialogs that the BRUDScan bridge and
 * the shortcuts open. chooseButtons and submitKiosk fill the latest dialog's form by child index,
 * so the tests depend on that layout order. Button choices and kiosk state live in the
 * et45_button_preferences shared preferences, which one test writes directly. Lock task state is
 * read from the shadow ActivityManager, and device ownership is set on the shadow
 * DevicePolicyManager before start.
 */
package br.com.cynono.equipmenttest;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The volume buttons' choices and use, kiosk mode on, in it, and off. */
public class ButtonKioskJobsTest extends AppHarness {
    private static final String OTHER_PAGE = PORTAL + "?page=outra";

    /**
     * The form is the dialog's custom view; in the buttons dialog child 0 is the explanation, 1
     * and 3 are labels, 2 and 4 are spinners.
     */
    private ViewGroup form() {
        return (ViewGroup) shadowOf(dialog()).getView();
    }

    /** Chooses the actions of both volume buttons in the dialog, by their place in its lists. */
    private void chooseButtons(int up, int down) throws Exception {
        // Opens the buttons dialog; up and down are positions in the volume up and volume down
        // spinners' item lists.
        callBridge("BRUDScan", "configureButtons");
        ((Spinner) form().getChildAt(2)).setSelection(up);
        ((Spinner) form().getChildAt(4)).setSelection(down);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the passwords into the kiosk dialog and presses its main button. */
    private void submitKiosk(String... passwords) {
        // Password i goes to child i + 1, past the prompt at child 0: one field for the exit
        // dialog, password and confirmation when enabling.
        for (int index = 0; index < passwords.length; index++) {
            ((EditText) form().getChildAt(index + 1)).setText(passwords[index]);
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void enableKiosk() throws Exception {
        callBridge("BRUDScan", "configureKiosk");
        submitKiosk("segredo1", "segredo1");
    }

    private int lockTaskState() {
        return ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    private DevicePolicyManager devicePolicy() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Test public void buttonDialogKeepsTheChoicesAndShowsTheMappingHelp() throws Exception {
        start("CONFIGURE_BUTTONS");
        assertEquals("Botões do dispositivo", dialogTitle());
        assertEquals(activity.getString(R.string.button_settings_explanation),
            ((TextView) form().getChildAt(0)).getText().toString());
        assertTrue(((TextView) form().getChildAt(0)).getText().toString().contains("Comportamento normal"));
        assertEquals("Botão de volume para cima", ((TextView) form().getChildAt(1)).getText().toString());
        assertEquals("Botão de volume para baixo", ((TextView) form().getChildAt(3)).getText().toString());
        assertEquals("Comportamento normal", ((Spinner) form().getChildAt(2)).getSelectedItem());

        // Positions 2 and 4 are "Ler QR com a câmera" and "Cadastrar equipamento", which reopening
        // the dialog shows as kept.
        chooseButtons(2, 4);
        assertEquals("Botões personalizados.", ShadowToast.getTextOfLatestToast());
        callBridge("BRUDScan", "configureButtons");
        assertEquals("Ler QR com a câmera", ((Spinner) form().getChildAt(2)).getSelectedItem());
        assertEquals("Cadastrar equipamento", ((Spinner) form().getChildAt(4)).getSelectedItem());

        // The neutral button leads to the mapping help dialog.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Botão programável", dialogTitle());
    }

    @Test public void volumeButtonsDoTheChosenActions() throws Exception {
        installDataWedge();
        start(null);
        // Indexed by choice - 1: choice 1 is checked against the toast, choices 2 and 3 against
        // the script run once the page finished.
        String[] afterLoad = {"Leitor integrado ativo", "openScanner", "[data-equipment-search]"};
        for (int choice = 1; choice <= 3; choice++) {
            chooseButtons(choice, 0);
            // Loading another page first proves that the key press itself navigates to EQUIPMENT.
            webView.loadUrl(OTHER_PAGE);
            // Both down and up must be consumed, so Android never changes the volume.
            assertTrue(press(KEYCODE_VOLUME_UP, ACTION_DOWN));
            assertTrue(press(KEYCODE_VOLUME_UP, ACTION_UP));
            idle();
            assertEquals(EQUIPMENT, webView.getUrl());
            pageFinished();
            String result = choice == 1 ? ShadowToast.getTextOfLatestToast() : page().getLastEvaluatedJavascript();
            assertTrue(result, result.contains(afterLoad[choice - 1]));
        }
        // Choice 4 on up opens the new-equipment page and choice 5 on down the portal home,
        // already on key down.
        chooseButtons(4, 5);
        press(KEYCODE_VOLUME_UP, ACTION_DOWN);
        assertEquals(PORTAL + "?page=equipamento-novo", webView.getUrl());
        press(KEYCODE_VOLUME_DOWN, ACTION_DOWN);
        assertEquals(PORTAL, webView.getUrl());
    }

    @Test public void normalBehaviourAndUnknownChoicesLeaveTheKeyToAndroid() throws Exception {
        start(null);
        chooseButtons(0, 1);
        webView.loadUrl(OTHER_PAGE);
        assertFalse(press(KEYCODE_VOLUME_UP, ACTION_DOWN));
        // An unknown value written straight into preferences leaves the key to Android, like
        // choice 0.
        activity.getSharedPreferences("et45_button_preferences", Context.MODE_PRIVATE).edit()
            .putString("volume_down_action", "VIBRAR").commit();
        assertFalse(press(KEYCODE_VOLUME_DOWN, ACTION_DOWN));
        idle();
        assertEquals(OTHER_PAGE, webView.getUrl());
    }

    @Test public void kioskModeKeepsASaltedHashAndStartsLockTask() throws Exception {
        start("CONFIGURE_KIOSK");
        assertEquals("Modo dedicado do Equipment-Test", dialogTitle());
        submitKiosk("segredo1", "segredo1");
        assertFalse(dialog().isShowing());
        // The whole preference map as a string shows that the password appears nowhere, while a
        // salt and a hash key do.
        String stored = activity.getSharedPreferences("et45_button_preferences", Context.MODE_PRIVATE)
            .getAll().toString();
        assertFalse(stored.contains("segredo1"));
        assertTrue(stored.contains("kiosk_master_salt") && stored.contains("kiosk_master_hash"));
        assertEquals("Fixação de tela ativada.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        // Without device ownership the package is not on the lock task list, so the toast speaks
        // of screen pinning.
        assertFalse(devicePolicy().isLockTaskPermitted(PACKAGE));
    }

    @Test public void asDeviceOwnerTheAppFirstAllowsItselfLockTask() throws Exception {
        ComponentName admin = new ComponentName(app, BrudDeviceAdminReceiver.class);
        // Made device owner before start, the app puts its own package on the lock task list
        // before starting lock task.
        shadowOf(devicePolicy()).setDeviceOwner(admin);
        start(null);
        enableKiosk();
        assertEquals(PACKAGE, devicePolicy().getLockTaskPackages(admin)[0]);
        assertEquals("Modo exclusivo corporativo ativado.", ShadowToast.getTextOfLatestToast());
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
    }

    @Test public void kioskPasswordRulesKeepTheDialogOpen() throws Exception {
        start(null);
        callBridge("BRUDScan", "configureKiosk");
        // "curta" has five characters, under the six required; that error lands on the first
        // field, while a mismatch lands on the confirmation field.
        submitKiosk("curta", "curta");
        assertEquals("Use pelo menos 6 caracteres.", ((EditText) form().getChildAt(1)).getError().toString());
        submitKiosk("segredo1", "segredo2");
        assertEquals("As senhas não conferem.", ((EditText) form().getChildAt(2)).getError().toString());
        assertTrue(dialog().isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
    }

    @Test public void kioskModeHoldsTheAppUntilTheMasterPasswordIsGiven() throws Exception {
        start(null);
        enableKiosk();
        // In kiosk mode an outside link is still consumed, but no activity is started.
        assertTrue(followLink("https://outro.example/"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Link externo bloqueado no modo exclusivo.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saída bloqueada."));

        // Destroys the activity and clears lock task on the shadow, so the fresh start must enter
        // lock task again from stored state.
        controller.pause().stop().destroy();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        start(null);
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        webView.loadUrl(OTHER_PAGE);
        // In kiosk mode both keys are consumed without their mapped action; held together for 2.5
        // s they open the exit dialog.
        assertTrue(press(KEYCODE_VOLUME_UP, ACTION_DOWN));
        assertTrue(press(KEYCODE_VOLUME_DOWN, ACTION_DOWN));
        idle(2_500);
        assertEquals(OTHER_PAGE, webView.getUrl());
        assertEquals("Modo dedicado do Equipment-Test", dialogTitle());
        // The exit dialog has a single field for the master password.
        submitKiosk("errada1");
        assertEquals("Senha master incorreta.", ((EditText) form().getChildAt(1)).getError().toString());
        submitKiosk("segredo1");
        assertEquals("Modo exclusivo desativado.", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertTrue(followLink("https://outro.example/"));
        // After kiosk mode is off, outside links open in another app again.
        assertEquals("https://outro.example/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test public void onlyBothVolumeKeysHeldForTwoAndAHalfSecondsOpenTheExitDialog() throws Exception {
        start(null);
        enableKiosk();
        AlertDialog kioskDialog = dialog();
        // Up held alone for 3 s, then down held with it for only 2.4 s and released: none reaches
        // the hold, so the latest dialog stays the kiosk setup one until down is held again for
        // 2.5 s.
        press(KEYCODE_VOLUME_UP, ACTION_DOWN);
        idle(3_000);
        press(KEYCODE_VOLUME_DOWN, ACTION_DOWN);
        idle(2_400);
        press(KEYCODE_VOLUME_DOWN, ACTION_UP);
        idle(3_000);
        assertEquals(kioskDialog, dialog());
        press(KEYCODE_VOLUME_DOWN, ACTION_DOWN);
        idle(2_500);
        assertNotEquals(kioskDialog, dialog());
    }
}
