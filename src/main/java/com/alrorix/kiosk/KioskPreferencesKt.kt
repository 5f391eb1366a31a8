@file:JvmName("KioskPreferencesKt")

package com.alrorix.kiosk

/**
 * Renaming PREFS_NAME or any key leaves earlier saved values unread, so getters fall back to their
 * defaults.
 */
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
