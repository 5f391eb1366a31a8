package com.alrorix.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.InsetsController
import android.view.View
import android.view.WindowInsets
import androidx.fragment.app.DialogFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.time.Duration

/**
 * Starts the kiosk as the launcher does: the manifest's MAIN/LAUNCHER intent, through resume.
 * [beforeCreate] sets up the device's side (the activity's own system services) first.
 */
fun launchKiosk(beforeCreate: (MainActivity) -> Unit = {}): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    beforeCreate(controller.get())
    return controller.setup()
}

/** Runs the main looper's tasks that are due within [millis] from now. */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun touch(target: View, action: Int, x: Float, y: Float): Boolean {
    val now = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(now, now, action, x, y, 0)
    return target.dispatchTouchEvent(event).also { event.recycle() }
}

fun tap(target: View, x: Float = 100f, y: Float = 100f) {
    touch(target, MotionEvent.ACTION_DOWN, x, y)
    touch(target, MotionEvent.ACTION_UP, x, y)
}

/** The user's hidden gesture: ten quick taps in one spot on the page. */
fun openKeypad(activity: MainActivity): PinEntryDialogFragment {
    repeat(10) { tap(activity.findViewById(R.id.webView)) }
    idle()
    return activity.supportFragmentManager.findFragmentByTag("pin_entry") as PinEntryDialogFragment
}

fun click(dialog: DialogFragment, id: Int) {
    dialog.requireView().findViewById<View>(id).performClick()
    idle()
}

fun enterPin(keypad: PinEntryDialogFragment, pin: String) {
    val digits = listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
        R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
    pin.forEach { click(keypad, digits[it - '0']) }
}

/** The gesture, then the saved PIN: the settings screen as the user reaches it. */
fun openSettings(activity: MainActivity): SettingsDialogFragment {
    enterPin(openKeypad(activity), KioskPreferences(activity).kioskPin)
    return activity.supportFragmentManager.findFragmentByTag("settings") as SettingsDialogFragment
}

/** Whether the window asks for the status and navigation bars to show. */
fun barsShown(activity: MainActivity): Boolean {
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    return (activity.window.insetsController as InsetsController).requestedVisibleTypes and bars == bars
}

/** Robolectric's device policy shadow, plus the keyguard state that a device owner sets. */
@Implements(DevicePolicyManager::class)
class KeyguardShadow : ShadowDevicePolicyManager() {
    var keyguardDisabled = false

    @Implementation
    fun setKeyguardDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        keyguardDisabled = disabled
        return true
    }
}
