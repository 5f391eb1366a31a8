/*
 * Connects a WebView's navigation and loading events to the kiosk. Every http or https link loads
 * in the same view. Page start, page finish and main-frame errors are passed to optional
 * callbacks, and any certificate error cancels the load.
 */
package com.alrorix.kiosk

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class KioskWebViewClient(
    private val onPageStarted: (() -> Unit)? = null,
    private val onPageFinished: (() -> Unit)? = null,
    private val onReceivedError: (() -> Unit)? = null
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no request or URL, this returns false and leaves the navigation to the WebView's
        // own handling.
        val url = request?.url?.toString() ?: return false
        // Keep http(s) links inside this WebView
        return if (view != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            // Loading the URL here and returning true keeps the page in this view. Schemes other
            // than http and https return false.
            view.loadUrl(url)
            true
        } else {
            false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted?.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished?.invoke()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Failures of subresources, such as a missing image, are ignored. Only a failed main-frame
        // load fires the callback.
        if (request?.isForMainFrame == true) {
            onReceivedError?.invoke()
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Do not load pages with invalid certificates
        handler?.cancel()
    }
}
