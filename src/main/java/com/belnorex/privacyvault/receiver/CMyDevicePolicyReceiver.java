package com.belnorex.privacyvault.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver of the uninstall protection. While it is an active admin, the app can't
 * be uninstalled; it asks for no policy (xml/device_admin).
 */
public class CMyDevicePolicyReceiver extends DeviceAdminReceiver {
}
