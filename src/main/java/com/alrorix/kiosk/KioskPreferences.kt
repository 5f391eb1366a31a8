/*
 * Keeps the kiosk settings in one private SharedPreferences file and exposes each one as a
 * read/write property. Each property reads and writes the file directly, so this object caches no
 * values. Every getter falls back to a constant default when its key is absent, and all six
 * boolean settings default to true. The URL setter passes its input through normalizeUrl, and the
 * PIN setter stores at most four characters.
 */
package com.alrorix.kiosk

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal const val PREFS_NAME = "kiosk_prefs"

internal const val KEY_WEB_URL = "web_url"

internal const val KEY_KIOSK_PIN = "kiosk_pin"

internal const val KEY_KIOSK_MODE_ENABLED = "kiosk_mode_enabled"

internal const val KEY_CHECK_WIFI_ENABLED = "check_wifi_enabled"

internal const val KEY_CHECK_INTERNET_ENABLED = "check_internet_enabled"

internal const val KEY_SHOW_STATUS_ICONS = "show_status_icons"

internal const val KEY_PULL_TO_RELOAD_ENABLED = "pull_to_reload_enabled"

internal const val KEY_LOCK_LANDSCAPE_ENABLED = "lock_landscape_enabled"

internal const val DEFAULT_URL = "https://order.kiosk.example"

internal const val DEFAULT_PIN = "0909"

class KioskPreferences(context: Context) {

    /**
     * Uses the application context, so keeping this object does not hold on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var webUrl: String
        get() = prefs.getString(KEY_WEB_URL, DEFAULT_URL) ?: DEFAULT_URL
        set(value) = prefs.edit { putString(KEY_WEB_URL, normalizeUrl(value)) }

    var kioskPin: String
        get() = prefs.getString(KEY_KIOSK_PIN, DEFAULT_PIN) ?: DEFAULT_PIN
        set(value) = prefs.edit { putString(KEY_KIOSK_PIN, value.take(4)) }

    var kioskModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_KIOSK_MODE_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_KIOSK_MODE_ENABLED, value) }

    var checkWifiEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHECK_WIFI_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_CHECK_WIFI_ENABLED, value) }

    var checkInternetEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHECK_INTERNET_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_CHECK_INTERNET_ENABLED, value) }

    var showStatusIcons: Boolean
        get() = prefs.getBoolean(KEY_SHOW_STATUS_ICONS, true)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_STATUS_ICONS, value) }

    var pullToReloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_PULL_TO_RELOAD_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_PULL_TO_RELOAD_ENABLED, value) }

    var lockLandscapeEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_LANDSCAPE_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_LOCK_LANDSCAPE_ENABLED, value) }

    fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return DEFAULT_URL
        return when {
            trimmed.startsWith("https://", ignoreCase = true) ||
                trimmed.startsWith("http://", ignoreCase = true) -> trimmed
            else -> "https://$trimmed"
        }
    }
}
