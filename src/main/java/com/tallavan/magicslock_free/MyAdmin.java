package com.tallavan.magicslock_free;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin receiver. Its force-lock policy lets MagicService lock the screen.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
