/*
 * Exercises what MainActivity does once it is running. This covers the WebView client's choices,
 * the battery and Wi-Fi status strip, the connection overlay and its start-up grace period, lock
 * task mode under a device owner, pull-to-reload, retry timing, key handling, memory trimming and
 * teardown. Network state is faked by giving the shadow ConnectivityManager capabilities for its
 * active network and, when needed, calling the registered NetworkCallbacks by hand. Time moves
 * only through idle, so delays can be pinned to the millisecond.
 */
package com.alrorix.kiosk

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the main screen does once MainActivity runs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KeyguardShadow::class])
class MainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shares the application context with the activity, so changes made here are seen by a resume
     * or by code that reads the setting at the time it runs.
     */
    private val prefs = KioskPreferences(app)

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)
    private fun MainActivity.reloads() = shadowOf(webView()).reloadInvocations
    private fun MainActivity.overlay() = findViewById<View>(R.id.connectionOverlay)
    private fun MainActivity.connectivity() = getSystemService(ConnectivityManager::class.java)

    /**
     * Gives the active network these capabilities, Internet [validated] upstream unless told not;
     * [announce] tells the app's callbacks too.
     */
    private fun setNetwork(activity: MainActivity, wifi: Boolean, internet: Boolean, announce: Boolean = false,
                           validated: Boolean = internet): NetworkCapabilities {
        val cm = activity.connectivity()
        val caps = ShadowNetworkCapabilities.newInstance()
        if (wifi) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Validated follows internet unless a caller sets it to false, which models a network that
        // declares Internet but failed the upstream check.
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to the default active network that Robolectric's
        // ConnectivityManager shadow supplies.
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, caps)
        // With announce, each registered callback receives onAvailable when internet is true and
        // onLost otherwise, so the activity reacts without waiting.
        if (announce) shadowOf(cm).networkCallbacks.forEach {
            if (internet) it.onAvailable(network) else it.onLost(network)
        }
        // Returned so a test can hand the same object to onCapabilitiesChanged.
        return caps
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary; the other members
     * return fixed values.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    /**
     * Must run inside launchKiosk's beforeCreate so the activity is device owner when it starts.
     */
    private fun ownDevice(activity: MainActivity) =
        shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(activity, KioskDeviceAdmin::class.java))

    @Test
    fun webClientKeepsLinksCancelsBadCertificatesAndRetriesFailedPages() {
        val activity = launchKiosk().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        // An http link on the kiosk host is taken by the client, which returns true and loads it
        // in the same WebView; a tel: URL returns false, so the WebView's own handling applies.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://order.kiosk.example/menu")))
        assertEquals("http://order.kiosk.example/menu", shadowOf(webView).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("tel:555")))

        val certificate = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // SSL errors are cancelled, not allowed to proceed, and the client reaches that result
        // with the SslError argument null.
        client.onReceivedSslError(webView, certificate, null)
        assertTrue(shadowOf(certificate).wasCancelCalled())

        // A failure of a sub-resource (mainFrame false) schedules no reload, even 5 s later.
        client.onReceivedError(webView, request("https://cdn.example/logo.png", mainFrame = false), error)
        idle(5000)
        assertEquals(0, activity.reloads())

        // A main-frame failure hides the progress bar at once and reloads exactly 3000 ms later:
        // nothing at 2999 ms, one reload after one more millisecond.
        client.onReceivedError(webView, request("https://order.kiosk.example"), error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        idle(2999)
        assertEquals(0, activity.reloads())
        idle(1)
        assertEquals(1, activity.reloads())
    }

    @Test
    fun statusIconsShowBatteryAndWifi() {
        val activity = launchKiosk {
            // The capacity property, 57, is what the strip shows at start.
            shadowOf(it.getSystemService(BatteryManager::class.java))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
            setNetwork(it, wifi = true, internet = true)
        }.get()
        val percent = activity.findViewById<TextView>(R.id.statusBatteryPercent)
        val wifiIcon = activity.findViewById<ImageView>(R.id.statusWifiIcon)
        assertEquals("57%", percent.text.toString())
        assertEquals(R.drawable.ic_wifi_status, shadowOf(wifiIcon.drawable).createdFromResId)

        // Percent comes from level over scale in the broadcast: 45 of 50 gives 90%.
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
        activity.sendBroadcast(Intent(battery).putExtra(BatteryManager.EXTRA_SCALE, 50))
        idle()
        assertEquals("90%", percent.text.toString())
        // The same intent without EXTRA_SCALE shows 0%.
        activity.sendBroadcast(battery)
        idle()
        assertEquals("0%", percent.text.toString())

        // Wi-Fi transport is removed while Internet stays; announcing it switches the icon to the
        // Wi-Fi-off drawable.
        setNetwork(activity, wifi = false, internet = true, announce = true)
        idle()
        assertEquals(R.drawable.ic_wifi_off_status, shadowOf(wifiIcon.drawable).createdFromResId)
    }

    @Test
    fun statusStripIsHiddenWhenTheSettingIsOff() {
        // Set before launch, when the activity decides whether to show the strip.
        prefs.showStatusIcons = false
        val activity = launchKiosk().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusBarLayout).visibility)
    }

    @Test
    fun overlayWaitsForTheGracePeriodSwallowsTouchesAndCountsTaps() {
        val activity = launchKiosk { setNetwork(it, wifi = false, internet = false) }.get()
        val decor = activity.window.decorView

        // With no network from the start, the overlay is still hidden at 4 s and visible at 6 s,
        // so the start-up grace period ends between the two. With both Wi-Fi and Internet missing,
        // the Wi-Fi message is the one shown.
        idle(4000)
        assertEquals(View.GONE, activity.overlay().visibility)
        idle(2000)
        assertEquals(View.VISIBLE, activity.overlay().visibility)
        assertEquals(activity.getString(R.string.msg_wifi_disconnected),
            activity.findViewById<TextView>(R.id.connectionMessage).text.toString())

        // While visible, the overlay consumes touches on the decor view (dispatch returns true),
        // yet those touches still count toward the hidden gesture: this tap plus nine more open
        // the keypad.
        assertTrue(touch(decor, MotionEvent.ACTION_DOWN, 100f, 100f))
        touch(decor, MotionEvent.ACTION_UP, 100f, 100f)
        repeat(9) { tap(decor) }
        idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("pin_entry"))
    }

    @Test
    fun overlayTellsLostInternetAtOnceAfterAConnectionAndGoesWhenItReturns() {
        val activity = launchKiosk { setNetwork(it, wifi = true, internet = true) }.get()
        // Starts connected and runs for 1 s, so later losses count as drops after a connection,
        // not as start-up.
        idle(1000)

        // Losing Internet after being connected shows the overlay within 600 ms, with no start-up
        // grace, and with the Internet message because Wi-Fi is still up.
        setNetwork(activity, wifi = true, internet = false, announce = true)
        idle(600)
        assertEquals(View.VISIBLE, activity.overlay().visibility)
        assertEquals(activity.getString(R.string.msg_internet_disconnected),
            activity.findViewById<TextView>(R.id.connectionMessage).text.toString())

        // When Internet returns, the overlay hides and no longer consumes touches, so dispatch
        // returns false.
        setNetwork(activity, wifi = true, internet = true, announce = true)
        idle()
        assertEquals(View.GONE, activity.overlay().visibility)
        assertFalse(touch(activity.window.decorView, MotionEvent.ACTION_DOWN, 100f, 100f))

        // Wi-Fi stays up and still declares Internet, but upstream access fails, then comes back.
        val network = activity.connectivity().activeNetwork!!
        val callbacks = shadowOf(activity.connectivity()).networkCallbacks
        val unvalidated = setNetwork(activity, wifi = true, internet = true, validated = false)
        // Delivered only through onCapabilitiesChanged, with no onLost. The overlay appearing
        // shows that the activity reacts to the loss of the validated capability, and hides again
        // once it returns.
        callbacks.forEach { it.onCapabilitiesChanged(network, unvalidated) }
        idle(600)
        assertEquals(View.VISIBLE, activity.overlay().visibility)
        val validated = setNetwork(activity, wifi = true, internet = true)
        callbacks.forEach { it.onCapabilitiesChanged(network, validated) }
        idle()
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    @Test
    fun noOverlayWhenBothChecksAreOff() {
        prefs.checkWifiEnabled = false
        prefs.checkInternetEnabled = false
        val activity = launchKiosk { setNetwork(it, wifi = false, internet = false) }.get()
        // Even after 10 s with no network, the overlay stays hidden when both checks are off.
        idle(10_000)
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    @Test
    fun deviceOwnerKioskModeLocksTheTaskUntilTheSettingIsOff() {
        val controller = launchKiosk { ownDevice(it) }
        val activity = controller.get()
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        // As device owner, the lock task packages are exactly this app's package, and the keyguard
        // is disabled.
        assertArrayEquals(arrayOf(activity.packageName),
            dpm.getLockTaskPackages(ComponentName(activity, KioskDeviceAdmin::class.java)))
        assertTrue(Shadow.extract<KeyguardShadow>(dpm).keyguardDisabled)

        // Kiosk mode turned off in preferences takes effect at the next resume: lock task ends and
        // the keyguard is enabled again.
        prefs.kioskModeEnabled = false
        controller.pause().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertFalse(Shadow.extract<KeyguardShadow>(dpm).keyguardDisabled)
    }

    @Test
    fun withoutDeviceOwnerNoLockTaskStarts() {
        // Without device ownership, launch completes and no lock task starts.
        val activity = launchKiosk().get()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
            activity.getSystemService(ActivityManager::class.java).lockTaskModeState)
    }

    @Test
    fun aLongDownwardDragReloadsOnceUnlessTheSettingIsOff() {
        val activity = launchKiosk().get()
        val webView = activity.webView()
        // The reload threshold is half the screen height, measured from where the finger went
        // down.
        val half = activity.resources.displayMetrics.heightPixels * 0.5f

        touch(webView, MotionEvent.ACTION_DOWN, 100f, 10f)
        // A drag one pixel short of half reloads nothing; reaching exactly half reloads once, and
        // moving further and lifting adds no second reload.
        touch(webView, MotionEvent.ACTION_MOVE, 100f, 10f + half - 1)
        assertEquals(0, activity.reloads())
        touch(webView, MotionEvent.ACTION_MOVE, 100f, 10f + half)
        touch(webView, MotionEvent.ACTION_MOVE, 100f, 20f + half)
        touch(webView, MotionEvent.ACTION_UP, 100f, 20f + half)
        assertEquals(1, activity.reloads())

        // Changed with no resume, yet the next full drag does not reload, so the setting is read
        // while the touch is handled.
        prefs.pullToReloadEnabled = false
        touch(webView, MotionEvent.ACTION_DOWN, 100f, 10f)
        touch(webView, MotionEvent.ACTION_MOVE, 100f, 20f + half)
        assertEquals(1, activity.reloads())
    }

    @Test
    fun retryWaitsLongerEachPressAndANewPressReplacesThePendingOne() {
        val activity = launchKiosk().get()
        val retry = activity.findViewById<View>(R.id.retryButton)

        // Presses 1 to 6 wait 2, 4, 6, 8, 10, then 8 s; 3 and 4, then 5 and 6, come together.
        for ((presses, delay) in listOf(1 to 2000L, 1 to 4000L, 2 to 8000L, 2 to 8000L)) {
            val before = activity.reloads()
            repeat(presses) { retry.performClick() }
            idle(delay - 1)
            assertEquals(before, activity.reloads())
            idle(1)
            assertEquals(before + 1, activity.reloads())
        }
    }

    @Test
    fun backGoesBackInThePageAndNoKeyLeavesTheApp() {
        val activity = launchKiosk().get()
        fun press(key: Int) {
            // Sends both down and up, as a real key press does.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }

        // Back with page history calls goBack once; back without history does nothing and does not
        // finish the activity.
        shadowOf(activity.webView()).setCanGoBack(true)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        shadowOf(activity.webView()).setCanGoBack(false)
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)

        // onKeyDown returns true for Home and App Switch, marking both as consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH)))
    }

    @Test
    fun memoryPressureFromModerateUpAndLowMemoryClearTheCache() {
        val activity = launchKiosk().get()
        // TRIM_MEMORY_BACKGROUND is a lower level than MODERATE; the cache is cleared only from
        // MODERATE up.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertFalse(shadowOf(activity.webView()).wasClearCacheCalled())
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertTrue(shadowOf(activity.webView()).wasClearCacheCalled())

        // A second activity is used because the first WebView's clear-cache flag is already set
        // and could not show what onLowMemory does.
        val second = launchKiosk().get()
        app.onLowMemory()
        assertTrue(shadowOf(second.webView()).wasClearCacheCalled())
    }

    @Test
    fun pauseStopsPollingAndRetryAndDestroyUnregistersAndTearsDown() {
        val controller = launchKiosk { setNetwork(it, wifi = false, internet = false) }
        val activity = controller.get()
        val webView = activity.webView()
        // Counts the battery-change receivers registered on the application; exactly one exists
        // while the activity runs.
        val batteryWatchers = { shadowOf(app).registeredReceivers.count {
            it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED) } }
        assertEquals(1, batteryWatchers())

        // A retry is pending when pause comes; after 10 s with no network the overlay is still
        // hidden and no reload has happened, so pause stops both the network check and the pending
        // retry.
        activity.findViewById<View>(R.id.retryButton).performClick()
        controller.pause()
        idle(10_000)
        assertEquals(View.GONE, activity.overlay().visibility)
        assertEquals(0, activity.reloads())

        // Destroy removes every network callback and the battery receiver, and destroys the
        // WebView.
        controller.stop().destroy()
        assertTrue(shadowOf(activity.connectivity()).networkCallbacks.isEmpty())
        assertEquals(0, batteryWatchers())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
