/*
 * Checks KioskPreferences' URL and PIN rules directly, without an activity.
 */
package com.alrorix.kiosk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KioskPreferencesTest {

    private val prefs = KioskPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun urlsGetASchemeBlankGivesTheDefaultAndThePinIsCutToFour() {
        assertEquals("http://menu.example", prefs.normalizeUrl(" http://menu.example "))
        assertEquals("https://menu.example/a", prefs.normalizeUrl("menu.example/a"))
        assertEquals("https://order.kiosk.example", prefs.normalizeUrl("   "))

        prefs.webUrl = "menu.example"
        prefs.kioskPin = "123456"
        assertEquals("https://menu.example", prefs.webUrl)
        assertEquals("1234", prefs.kioskPin)
    }
}
