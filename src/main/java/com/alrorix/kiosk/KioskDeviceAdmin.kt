package com.alrorix.kiosk

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin component. As device owner, MainActivity names it to disable the keyguard and to
 * allow this app in lock task mode.
 */
class KioskDeviceAdmin : DeviceAdminReceiver()
