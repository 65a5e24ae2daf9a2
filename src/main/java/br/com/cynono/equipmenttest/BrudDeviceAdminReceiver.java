package br.com.cynono.equipmenttest;

import android.app.admin.DeviceAdminReceiver;

/**
 * Receiver mínimo para registrar o app como <em>Device Admin Application</em>.
 */
public final class BrudDeviceAdminReceiver extends DeviceAdminReceiver {
}
