/*
 * Drives MainActivity through the path a person takes to reach the admin screens. Ten quick taps
 * on the WebView open the PIN keypad, tagged "pin_entry". A correct PIN swaps the keypad for the
 * settings dialog, tagged "settings", which can save to KioskPreferences, close without storing
 * anything, or exit the kiosk. Each test launches a fresh activity, and the shared helpers idle
 * the main looper after every click so fragment transactions have settled before anything is
 * asserted. Where nothing is saved, the tests expect the default PIN "0909" and the default URL.
 * KeyguardShadow lets the exit test read the keyguard state that the device owner sets.
 */
package com.alrorix.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

/** The hidden gesture, the PIN keypad, the settings and the exit. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyguardShadow::class])
class AdminTest {

    /**
     * Built on the same application context the activity uses, so values written here before
     * launch are what the activity reads, and reads after a save show what the settings dialog
     * stored.
     */
    private val prefs = KioskPreferences(RuntimeEnvironment.getApplication())

    /**
     * Returns null while no keypad is shown, so the tests can check whether a gesture opened one
     * and whether a PIN or the close button dismissed it.
     */
    private fun MainActivity.keypad() = supportFragmentManager.findFragmentByTag("pin_entry")

    /**
     * Gives how many digits the keypad holds, from 0 to 4, by counting the four dots whose
     * background came from the filled drawable.
     */
    private fun filledDots(keypad: PinEntryDialogFragment) =
        listOf(R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4).count {
            val dot = keypad.requireView().findViewById<TextView>(it)
            // Robolectric records the resource a drawable was created from, which tells a filled
            // dot from an empty one without drawing anything.
            shadowOf(dot.background).createdFromResId == R.drawable.pin_dot_filled_light
        }

    @Test
    fun tenQuickTapsInOneSpotOpenTheKeypadOnce() {
        val activity = launchKiosk().get()
        val webView = activity.findViewById<View>(R.id.webView)

        // With the keypad already open, ten more taps form a second complete gesture; the count
        // below must stay at 1, so a repeated gesture does not stack a second keypad.
        openKeypad(activity)
        repeat(10) { tap(webView) }
        idle()

        assertEquals(1, activity.supportFragmentManager.fragments.count { it is PinEntryDialogFragment })
    }

    @Test
    fun slowFarOrLongTapsDoNotOpenTheKeypad() {
        val activity = launchKiosk().get()
        val webView = activity.findViewById<View>(R.id.webView)

        repeat(9) { tap(webView) }
        // A real 600 ms pause goes past the 500 ms window named in the message, so the tenth tap
        // starts a new run at one instead of completing the gesture.
        Thread.sleep(600)
        tap(webView)
        idle()
        assertNull("a pause over 500 ms starts the count again", activity.keypad())

        // Each run of taps starts in a new spot, far from the last one, so it counts from one.
        repeat(9) { tap(webView, y = 300f) }
        // This tenth tap lands 200 px from the first tap of its run, at (300, 300) against (100,
        // 300), which the test expects to count as far away.
        tap(webView, x = 300f, y = 300f)
        idle()
        assertNull("a tap far from the first starts the count again", activity.keypad())

        repeat(9) { tap(webView, x = 500f) }
        // Nine short taps, then a press held 350 ms before release; the test expects a press that
        // long not to count as the tenth tap.
        touch(webView, MotionEvent.ACTION_DOWN, 500f, 100f)
        Thread.sleep(350)
        touch(webView, MotionEvent.ACTION_UP, 500f, 100f)
        idle()
        assertNull("a long press is no tap", activity.keypad())
    }

    @Test
    fun keypadFillsDotsAndChecksThePin() {
        val activity = launchKiosk().get()
        val keypad = openKeypad(activity)

        // Two digits fill two dots, and back removes only the last digit, leaving one.
        enterPin(keypad, "12")
        assertEquals(2, filledDots(keypad))
        click(keypad, R.id.btnBack)
        assertEquals(1, filledDots(keypad))

        // With "1" still held, these digits make "1345". The keypad checks it as soon as the
        // fourth digit arrives, with no confirm key, shows the wrong-code toast and empties all
        // four dots.
        enterPin(keypad, "345")
        assertEquals(activity.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast())
        assertEquals(0, filledDots(keypad))
        assertNull(activity.supportFragmentManager.findFragmentByTag("settings"))

        // With no saved PIN, the default "0909" opens settings and removes the keypad.
        enterPin(keypad, "0909")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("settings"))
        assertNull(activity.keypad())
    }

    @Test
    fun aSavedPinOpensTheSettingsAndCloseLetsTheGestureOpenTheKeypadAgain() {
        // A PIN saved before launch replaces the default.
        prefs.kioskPin = "4321"
        val activity = launchKiosk().get()

        // Closing the keypad removes it, so the next ten taps open a fresh keypad, and that keypad
        // accepts the saved PIN.
        click(openKeypad(activity), R.id.btnCloseDialog)
        assertNull(activity.keypad())

        enterPin(openKeypad(activity), "4321")
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("settings"))
    }

    @Test
    fun settingsShowSaveAndTakeEffectAtTheNextResume() {
        val controller = launchKiosk()
        val activity = controller.get()
        val settings = openSettings(activity)
        val view = settings.requireView()
        val url = view.findViewById<EditText>(R.id.editWebUrl)
        val pin = view.findViewById<EditText>(R.id.editKioskPin)
        // Before any save, the dialog shows the default URL, the PIN "0909" and all six switches
        // on.
        assertEquals("https://order.kiosk.example", url.text.toString())
        assertEquals("0909", pin.text.toString())
        val switches = listOf(R.id.switchKioskMode, R.id.switchCheckWifi, R.id.switchCheckInternet,
            R.id.switchShowStatusIcons, R.id.switchPullToReload, R.id.switchLockLandscape)
            .map { view.findViewById<SwitchCompat>(it) }
        assertTrue(switches.all { it.isChecked })

        url.setText("  shop.example  ")
        pin.setText("1234")
        view.findViewById<SwitchCompat>(R.id.switchShowStatusIcons).isChecked = false
        view.findViewById<SwitchCompat>(R.id.switchLockLandscape).isChecked = false
        click(settings, R.id.btnSave)

        assertEquals(activity.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertNull(activity.supportFragmentManager.findFragmentByTag("settings"))
        // Only the two switches turned off change; the other four stay true.
        assertEquals("https://shop.example", prefs.webUrl)
        assertEquals("1234", prefs.kioskPin)
        assertFalse(prefs.showStatusIcons)
        assertFalse(prefs.lockLandscapeEnabled)
        assertTrue(prefs.kioskModeEnabled && prefs.checkWifiEnabled && prefs.checkInternetEnabled)
        assertTrue(prefs.pullToReloadEnabled)

        // The save alone changes nothing on screen. After pause and resume, the WebView loads the
        // new URL and the status strip is gone because status icons were turned off.
        controller.pause().resume()
        assertEquals("https://shop.example",
            shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusBarLayout).visibility)
    }

    @Test
    fun settingsStoreNothingOnAShortPinOrOnClose() {
        val activity = launchKiosk().get()
        val settings = openSettings(activity)
        val view = settings.requireView()
        view.findViewById<EditText>(R.id.editWebUrl).setText("shop.example")
        // A three-digit PIN makes save fail with the "must be 4" toast, and the dialog stays open.
        view.findViewById<EditText>(R.id.editKioskPin).setText("123")
        view.findViewById<SwitchCompat>(R.id.switchKioskMode).isChecked = false

        click(settings, R.id.btnSave)
        assertEquals(activity.getString(R.string.settings_pin_must_4), ShadowToast.getTextOfLatestToast())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("settings"))

        // Close then dismisses the dialog without storing any edit: URL, PIN and kiosk mode keep
        // their defaults, though the kiosk switch was turned off.
        click(settings, R.id.btnClose)
        assertNull(activity.supportFragmentManager.findFragmentByTag("settings"))
        assertEquals("https://order.kiosk.example", prefs.webUrl)
        assertEquals("0909", prefs.kioskPin)
        assertTrue(prefs.kioskModeEnabled)
    }

    @Test
    fun exitLeavesLockTaskModeAndFinishes() {
        // Device ownership is set before onCreate, which is what lets launch enter lock task mode
        // and disable the keyguard; the two asserts below confirm this starting state.
        val activity = launchKiosk {
            shadowOf(it.getSystemService(DevicePolicyManager::class.java))
                .setDeviceOwner(ComponentName(it, KioskDeviceAdmin::class.java))
        }.get()
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        val keyguard = Shadow.extract<KeyguardShadow>(activity.getSystemService(DevicePolicyManager::class.java))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        assertTrue(keyguard.keyguardDisabled)

        // Exit from settings undoes both, asks for the system bars to show again, shows the exit
        // toast and finishes the activity.
        click(openSettings(activity), R.id.btnExitApp)

        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertFalse(keyguard.keyguardDisabled)
        assertTrue(barsShown(activity))
        assertEquals("Đã thoát chế độ Kiosk", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
