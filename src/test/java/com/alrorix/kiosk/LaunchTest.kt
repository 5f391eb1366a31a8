/*
 * Launches MainActivity through its launcher intent and checks the first screen: which URL the
 * WebView loads, its settings, the window flags and hidden system bars, and the orientation taken
 * from the landscape setting. The progress bar is shown until the page reports that it has
 * finished. The second test writes preferences before launch to show that the activity reads them
 * while starting.
 */
package com.alrorix.kiosk

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchShowsTheDefaultPageFullScreenWithProgressUntilFinished() {
        val activity = launchKiosk().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val progressBar = activity.findViewById<View>(R.id.progressBar)

        // With no saved URL, the default page loads.
        assertEquals("https://order.kiosk.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())
        assertFalse(webView.settings.allowFileAccess)
        assertFalse(barsShown(activity))
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        // The landscape lock is on by default, which requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)

        assertEquals(View.VISIBLE, progressBar.visibility)
        // Calls the activity's own WebViewClient by hand to signal the end of loading, because the
        // shadow WebView loads no real page.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun launchLoadsTheSavedUrlWithoutLandscapeLockWhenOff() {
        KioskPreferences(RuntimeEnvironment.getApplication()).apply {
            webUrl = "menu.example/today"
            lockLandscapeEnabled = false
        }

        val activity = launchKiosk().get()

        assertEquals(
            "https://menu.example/today",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    }
}
