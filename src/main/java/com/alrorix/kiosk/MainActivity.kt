package com.alrorix.kiosk

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Kiosk screen that hosts one WebView and keeps the device in lock task mode when enabled. It also
 * shows a connection overlay and opens the PIN dialog after a rapid tap sequence.
 */
class MainActivity : AppCompatActivity(), PinEntryDialogFragment.Listener, SettingsDialogFragment.Listener, ComponentCallbacks2 {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var connectionOverlay: ViewGroup
    private lateinit var touchOverlay: View

    private val prefs by lazy { KioskPreferences(this) }

    // Connectivity monitoring (WiFi + Internet)
    private var connectivityCheckRunnable: Runnable? = null
    private val connectivityCheckInterval = 2000L // Check every 2 seconds (for instant detection)
    private var wifiDialogShowing = false
    private var internetDialogShowing = false

    private var retryCount = 0
    private val maxRetries = 5
    private val baseRetryDelay = 2000L // 2 seconds

    private val handler = Handler(Looper.getMainLooper())
    private var retryRunnable: Runnable? = null

    // Tap detection
    private var tapCount = 0
    private var firstTapTime = 0L
    private var lastTapTime = 0L
    private var firstTapX = 0f
    private var firstTapY = 0f
    private val maxTapInterval = 500L // Max time between consecutive taps (ms)
    private val totalTimeWindow = 3000L // All taps must happen within this time
    private val requiredTaps = 10
    private val maxTapRadiusDp = 80f // Max distance from the first tap (in dp)

    // Duplicate launch prevention
    private var isPinEntryLaunched = false

    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    // NetworkCallback for instant Internet status detection
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                hadConnectionThisSession = true
                dismissConnectionDialog()
                updateStatusBarWifiIcon()

                // Connection available, load URL if error layout is showing
                if (::webView.isInitialized && errorLayout.visibility == View.VISIBLE) {
                    loadUrl()
                }
            }
        }

        override fun onLost(network: Network) {
            // Small delay then check if any network still available
            handler.postDelayed({
                checkConnectionAndShowDialogs()
            }, 500)
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Instant detection when validated Internet access changes
            handler.post {
                val hasInternet = capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED
                )

                if (hasInternet) {
                    hadConnectionThisSession = true
                    if (internetDialogShowing) dismissConnectionDialog()
                    updateStatusBarWifiIcon()

                    // Internet restored - reload if needed
                    if (::webView.isInitialized && errorLayout.visibility == View.VISIBLE) {
                        loadUrl()
                    }
                } else {
                    updateStatusBarWifiIcon()
                    // Check what dialog to show
                    handler.postDelayed({
                        checkConnectionAndShowDialogs()
                    }, 500)
                }
            }
        }
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_BATTERY_CHANGED) {
                // Only update if views are initialized
                if (::statusBatteryPercent.isInitialized) {
                    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Integer math truncates, e.g. level 45 of scale 50 gives 90%. A missing or
                    // zero scale shows 0%.
                    val percent = if (scale > 0) (level * 100 / scale) else 0
                    statusBatteryPercent.text = "$percent%"
                }
            }
        }
    }

    private lateinit var statusBarLayout: LinearLayout
    private lateinit var statusBatteryPercent: TextView
    private lateinit var statusWifiIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so the 5 s grace period in checkConnectionAndShowDialogs counts from creation.
        sessionStartTime = SystemClock.elapsedRealtime()

        // Keep screen always on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Show over the lock screen, turn the screen on and dismiss the keyguard
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        setContentView(R.layout.activity_main)

        // Apply orientation lock setting
        applyLockLandscapeOrientation()

        // Order matters: setupViews binds the lateinit views that the WebView, insets and touch
        // setup all use.
        setupViews()
        setupWebView()
        setupFullScreenMode()
        setupNetworkMonitoring()
        setupTapHandler()
        setupPullToReload()

        if (prefs.kioskModeEnabled) {
            enableLockTaskMode()
        }

        // Register memory management callbacks
        applicationContext.registerComponentCallbacks(this)

        // Ensure URL is loaded
        loadUrl()
    }

    private fun applyLockLandscapeOrientation() {
        requestedOrientation = if (prefs.lockLandscapeEnabled) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    private fun setupViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorLayout = findViewById(R.id.errorLayout)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)
        statusBarLayout = findViewById(R.id.statusBarLayout)
        statusBatteryPercent = findViewById(R.id.statusBatteryPercent)
        statusWifiIcon = findViewById(R.id.statusWifiIcon)
        connectionOverlay = findViewById(R.id.connectionOverlay)
        touchOverlay = findViewById(R.id.touchOverlay)

        retryButton.setOnClickListener {
            retryLoad()
        }

        // Setup status bar
        updateStatusBarVisibility()
        updateStatusBarWifiIcon()

        // Register battery receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flags overload exists from Android 13. RECEIVER_NOT_EXPORTED keeps other apps
            // from sending to this receiver.
            registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                batteryReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }

        // Initial battery update
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        // Fills the label before the first broadcast arrives. It shows 0% if the battery service
        // is unavailable.
        val level = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        statusBatteryPercent.text = "$level%"
    }

    private fun updateStatusBarVisibility() {
        statusBarLayout.visibility = if (prefs.showStatusIcons) View.VISIBLE else View.GONE
    }

    private fun updateStatusBarWifiIcon() {
        if (!::statusWifiIcon.isInitialized) return
        statusWifiIcon.setImageResource(
            if (isWifiConnected()) R.drawable.ic_wifi_status
            else R.drawable.ic_wifi_off_status
        )
    }

    /**
     * Kiểm tra đã kết nối WiFi chưa (có transport WIFI)
     */
    private fun isWifiConnected(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Kiểm tra đã có Internet chưa (có NET_CAPABILITY_VALIDATED)
     */
    private fun hasInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // Session tracking: only show dialogs after connection was established at least once
    private var hadConnectionThisSession = false
    private var sessionStartTime = 0L
    private val sessionGracePeriodMs = 5000L // Don't show dialogs in first 5s of session

    /**
     * Ưu tiên: Mất WiFi → rồi mới mất Internet. Chỉ hiện 1 dialog tại một thời điểm.
     * Khởi động: Không hiện dialog nếu chưa từng có kết nối trong phiên này (tránh spam).
     */
    private fun checkConnectionAndShowDialogs() {
        // With both checks disabled, no overlay is ever shown.
        if (!prefs.checkWifiEnabled && !prefs.checkInternetEnabled) return

        val hasWifi = isWifiConnected()
        val hasInternet = hasInternet()

        // Mark that we had connection (for session tracking)
        if (hasWifi && (hasInternet || !prefs.checkInternetEnabled)) {
            hadConnectionThisSession = true
        }

        // Only show dialogs if we previously had connection in this session
        // OR if we're past the grace period
        val sessionAge = SystemClock.elapsedRealtime() - sessionStartTime
        // Example: 3 s after start with no connection ever seen, nothing is shown. From 5 s on,
        // the overlay can appear.
        val canShowDialogs = hadConnectionThisSession || sessionAge >= sessionGracePeriodMs

        if (!canShowDialogs) {
            // Still in grace period and never had connection - don't show dialogs
            return
        }

        // WiFi loss takes precedence over Internet loss. The showing flags stop the 2 s poll from
        // re-showing the same overlay, and only dismissConnectionDialog clears them.
        if (!hasWifi && prefs.checkWifiEnabled && !wifiDialogShowing) {
            wifiDialogShowing = true
            showConnectionDialog(getString(R.string.msg_wifi_disconnected))
        } else if (hasWifi && !hasInternet && prefs.checkInternetEnabled && !internetDialogShowing) {
            internetDialogShowing = true
            showConnectionDialog(getString(R.string.msg_internet_disconnected))
        }
    }

    private fun startConnectivityCheck() {
        // Removing the old runnable first keeps repeated onResume calls from stacking several
        // polling loops.
        connectivityCheckRunnable?.let { handler.removeCallbacks(it) }
        connectivityCheckRunnable = Runnable {
            checkConnectionAndShowDialogs()
            handler.postDelayed(connectivityCheckRunnable!!, connectivityCheckInterval)
        }
        // One check runs right away; the self-reposting runnable then repeats it every 2 s until
        // stopConnectivityCheck.
        handler.post { checkConnectionAndShowDialogs() }
        handler.postDelayed(connectivityCheckRunnable!!, connectivityCheckInterval)
    }

    private fun stopConnectivityCheck() {
        connectivityCheckRunnable?.let { handler.removeCallbacks(it) }
        connectivityCheckRunnable = null
    }

    private fun dismissConnectionDialog() {
        // Both flags are cleared so the next loss can show the overlay again.
        if (::connectionOverlay.isInitialized) {
            connectionOverlay.visibility = View.GONE
        }
        wifiDialogShowing = false
        internetDialogShowing = false
    }

    private fun showConnectionDialog(message: String) {
        // Posted so callers on any path update the view on the main thread. It does nothing before
        // the views are bound.
        handler.post {
            if (!::connectionOverlay.isInitialized) return@post
            connectionOverlay.findViewById<TextView>(R.id.connectionMessage).text = message
            connectionOverlay.visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            // Enable JavaScript
            javaScriptEnabled = true
            // Enable DOM storage
            domStorageEnabled = true
            databaseEnabled = true

            // Zoom and viewport settings
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true

            // Disable file access for security
            allowFileAccess = false
            allowContentAccess = false

            // Allow autoplay media
            mediaPlaybackRequiresUserGesture = false
        }

        // onPageStarted resets retryCount, so the retry backoff restarts once a page begins
        // loading.
        webView.webViewClient = KioskWebViewClient(
            onPageStarted = {
                progressBar.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
                retryCount = 0
            },
            onPageFinished = {
                progressBar.visibility = View.GONE
                errorLayout.visibility = View.GONE
            },
            onReceivedError = {
                progressBar.visibility = View.GONE
                // Auto-retry after a delay instead of showing error
                handler.postDelayed({
                    // Reloads 3 s after a load error. onDestroy removes it if the activity goes
                    // first.
                    if (::webView.isInitialized) webView.reload()
                }, 3000L)
            }
        )

        webView.webChromeClient = KioskChromeClient()
    }

    private fun setupFullScreenMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        // Re-hide system bars whenever they become visible
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // If system bars become visible, hide them again
                hideSystemUI()
            }
        }
    }

    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun setupNetworkMonitoring() {
        // Only networks with the INTERNET capability trigger this callback.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    private fun setupTapHandler() {
        // Tap detection is handled in setupPullToReload's onTouch
    }

    private var pullStartY = 0f
    private var pullTriggered = false

    // Rapid tap detection state
    private var downTime = 0L
    private var downX = 0f
    private var downY = 0f
    private val maxTapDurationMs = 300L        // Tap must be less than 300ms
    private val maxTapMoveDp = 20f             // Finger can't move more than 20dp

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPullToReload() {
        val screenHeight = resources.displayMetrics.heightPixels
        // Example: on a 1920 px tall screen the finger must move 960 px down from where it touched
        // down, in a single gesture.
        val threshold = screenHeight * 0.50f  // Phải kéo hơn 50% màn hình

        // Shared touch handler cho cả webView và touchOverlay
        fun onTouchEvent(v: View, event: MotionEvent): Boolean {
            // With pull-to-reload off, taps are still counted so the PIN sequence keeps working.
            if (!prefs.pullToReloadEnabled) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> handleTapDown(event)
                    MotionEvent.ACTION_UP -> handleTapUp(event)
                }
                return false
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pullStartY = event.y
                    pullTriggered = false
                    // Check for rapid tap at the same time
                    handleTapDown(event)
                }
                MotionEvent.ACTION_UP -> {
                    handleTapUp(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    // pullTriggered limits each gesture to one reload. It is reset on the next
                    // ACTION_DOWN.
                    if (!pullTriggered) {
                        val dragDistance = event.y - pullStartY
                        if (dragDistance >= threshold) {
                            pullTriggered = true
                            if (::webView.isInitialized) webView.reload()
                        }
                    }
                }
            }
            // Returning false leaves the touch for the WebView to handle normally.
            return false
        }

        // Gắn cho cả webView và touchOverlay
        webView.setOnTouchListener { v, event -> onTouchEvent(v, event) }
        // The overlay listener swallows touches only while the connection overlay is visible.
        touchOverlay.setOnTouchListener { v, event ->
            onTouchEvent(v, event)
            // Consume touches while the connection overlay is showing
            connectionOverlay.visibility == View.VISIBLE
        }
    }

    /**
     * Ghi nhận điểm chạm + thời gian ACTION_DOWN.
     */
    private fun handleTapDown(event: MotionEvent) {
        // Raw screen coordinates let taps on the WebView and the overlay be compared in the same
        // space.
        downX = event.rawX
        downY = event.rawY
        downTime = System.currentTimeMillis()
    }

    /**
     * Xử lý ACTION_UP: kiểm tra chuỗi chạm nhanh liên tiếp.
     */
    private fun handleTapUp(event: MotionEvent) {
        val now = System.currentTimeMillis()
        val density = resources.displayMetrics.density

        // ── Reject long presses and drags ──
        // Touch duration too long → intentional press, not a rapid tap
        if (now - downTime > maxTapDurationMs) return

        // Finger moved too far → swipe/scroll, not a tap
        val dx = event.rawX - downX
        val dy = event.rawY - downY
        val maxMovePx = maxTapMoveDp * density
        // Squared distances avoid a square root. At density 2 the limit is 40 px.
        if (dx * dx + dy * dy > maxMovePx * maxMovePx) return

        // ── Tap at same location ──
        val tapX = event.rawX
        val tapY = event.rawY
        // At density 2 the 80 dp radius is 160 px around the first tap.
        val radiusPx = maxTapRadiusDp * density

        // Reset if too much time since last tap
        if (tapCount > 0 && (now - lastTapTime) > maxTapInterval) {
            tapCount = 0
        }

        // Reset if tap is too far from first tap
        if (tapCount > 0) {
            val dx = tapX - firstTapX
            val dy = tapY - firstTapY
            if (dx * dx + dy * dy > radiusPx * radiusPx) {
                tapCount = 0
            }
        }

        // Record tap
        if (tapCount == 0) {
            firstTapTime = now
            firstTapX = tapX
            firstTapY = tapY
        }
        lastTapTime = now
        tapCount++

        // Reset if total time window exceeded
        if ((now - firstTapTime) > totalTimeWindow) {
            tapCount = 1
            firstTapTime = now
            firstTapX = tapX
            firstTapY = tapY
        }

        // Check if we reached required taps
        if (tapCount >= requiredTaps && !isPinEntryLaunched) {
            tapCount = 0
            isPinEntryLaunched = true
            handler.post {
                showExitDialog()
            }
        }
    }

    private fun showExitDialog() {
        // The tag check prevents a second dialog, e.g. one already restored by the fragment
        // manager.
        val existing = supportFragmentManager.findFragmentByTag(PIN_ENTRY_TAG)
        if (existing != null) return // Already showing
        PinEntryDialogFragment().show(supportFragmentManager, PIN_ENTRY_TAG)
    }

    companion object {
        private const val PIN_ENTRY_TAG = "pin_entry"
        private const val SETTINGS_TAG = "settings"
    }

    // PinEntryDialogFragment.Listener
    override fun onPinCorrect() {
        // Clearing the guard here lets the tap sequence open the PIN dialog again later.
        isPinEntryLaunched = false
        val existing = supportFragmentManager.findFragmentByTag(SETTINGS_TAG)
        if (existing != null) return
        SettingsDialogFragment().show(supportFragmentManager, SETTINGS_TAG)
    }

    override fun onPinDialogClosed() {
        isPinEntryLaunched = false
    }

    // SettingsDialogFragment.Listener
    override fun onExitApp() {
        exitKioskMode()
    }

    private fun exitKioskMode() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        // Stop lock task mode if active
        if (isInLockTaskMode()) {
            stopLockTask()
        }

        // Re-enable the keyguard that enableLockTaskMode disabled as device owner
        if (dpm.isDeviceOwnerApp(packageName)) {
            dpm.setKeyguardDisabled(ComponentName(this, KioskDeviceAdmin::class.java), false)
        }

        // Show system UI
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        }

        Toast.makeText(this, "Đã thoát chế độ Kiosk", Toast.LENGTH_SHORT).show()
        finishAffinity()
    }

    private fun enableLockTaskMode() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminComponent = ComponentName(this, KioskDeviceAdmin::class.java)

        // Keyguard and lock task setup only run when this app is device owner; otherwise nothing
        // happens.
        if (dpm.isDeviceOwnerApp(packageName)) {
            dpm.setKeyguardDisabled(adminComponent, true)
            dpm.setLockTaskPackages(adminComponent, arrayOf(packageName))

            if (!isInLockTaskMode()) {
                startLockTask()
            }
        }
    }

    private fun isInLockTaskMode(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // True for both pinned and fully locked task modes.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    private fun loadUrl() {
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        webView.loadUrl(prefs.webUrl)
    }

    private fun retryLoad() {
        retryCount++
        val delay = if (retryCount > maxRetries) {
            // After max retries, use longer delay
            baseRetryDelay * 4
        } else {
            // Delays grow 2, 4, 6, 8, 10 s for retries 1–5, then stay at 8 s.
            baseRetryDelay * retryCount
        }

        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE

        // Cancelling the pending retry keeps repeated presses from queueing several reloads.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable {
            webView.reload()
        }
        handler.postDelayed(retryRunnable!!, delay)
    }

    private fun showError(message: String) {
        errorMessage.text = message
        errorLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    private fun isNetworkAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Block hardware buttons
        when (keyCode) {
            // Back moves through WebView history but never leaves the activity.
            KeyEvent.KEYCODE_BACK -> {
                // Allow WebView back navigation
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
                return true // Consume to prevent exit
            }
            // These keys are consumed whenever they reach this method.
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH -> {
                return true // Consume
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onResume() {
        super.onResume()
        // Preferences are re-read on every resume so changed settings take effect without
        // restarting.
        applyLockLandscapeOrientation()
        // Clears the launch guard so the tap sequence works again after resume.
        isPinEntryLaunched = false
        hideSystemUI()
        updateStatusBarVisibility()
        updateStatusBarWifiIcon()
        startConnectivityCheck()
        if (prefs.kioskModeEnabled) {
            enableLockTaskMode()
        } else if (isInLockTaskMode()) {
            stopLockTask()
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (dpm.isDeviceOwnerApp(packageName)) {
                dpm.setKeyguardDisabled(ComponentName(this, KioskDeviceAdmin::class.java), false)
            }
        }
        if (::webView.isInitialized) {
            // Reloads the configured URL on every resume, including the first one after onCreate.
            loadUrl()
        }
    }

    override fun onPause() {
        super.onPause()
        stopConnectivityCheck()
        // Stops polling and pending retries while not in the foreground.
        retryRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onDestroy() {
        // Dismiss connection overlay (if showing)
        dismissConnectionDialog()

        // Stop connectivity monitoring
        stopConnectivityCheck()

        // Unregister battery receiver
        try {
            // unregisterReceiver throws if the receiver is not registered, so the exception is
            // ignored.
            unregisterReceiver(batteryReceiver)
        } catch (e: Exception) {
        }

        // Unregister component callbacks
        applicationContext.unregisterComponentCallbacks(this)

        // Unregister network callback
        connectivityManager.unregisterNetworkCallback(networkCallback)
        retryRunnable?.let { handler.removeCallbacks(it) }
        // Drops the error reload and other posts still pending for this screen
        handler.removeCallbacksAndMessages(null)

        // Cleanup WebView to prevent memory leaks
        if (::webView.isInitialized) {
            // Loading is stopped and state cleared before the view is detached. destroy() must
            // come last because the WebView cannot be used afterwards.
            webView.stopLoading()
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            webView.clearSslPreferences()
            webView.clearMatches()
            webView.loadUrl("about:blank")

            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }

        super.onDestroy()
    }

    // ComponentCallbacks2 implementation
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // This covers TRIM_MEMORY_MODERATE and the more severe levels above it. deleteAllData
        // clears web storage for every origin, not just the kiosk page.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            // Clear WebView cache on high memory pressure
            if (::webView.isInitialized) {
                webView.clearCache(true)
                WebStorage.getInstance().deleteAllData()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()

        // Aggressive memory cleanup
        if (::webView.isInitialized) {
            webView.clearCache(true)
            WebStorage.getInstance().deleteAllData()
        }
    }
}
