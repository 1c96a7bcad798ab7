/*
 * Declares a device-admin receiver that overrides nothing, so DeviceAdminReceiver's default
 * callbacks apply.
 */
package com.telsavio.pocptt

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
