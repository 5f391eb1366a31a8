package com.alrorix.kiosk

import android.webkit.WebChromeClient

/**
 * Chrome client of the kiosk WebView. Setting one lets the page use the browser features that
 * WebView leaves off without a chrome client, such as JavaScript dialogs.
 */
class KioskChromeClient : WebChromeClient()
