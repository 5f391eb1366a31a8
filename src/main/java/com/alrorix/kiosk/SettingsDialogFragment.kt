/*
 * Shows a full-screen dialog for editing the kiosk's saved settings. It fills a URL field, a PIN
 * field and six switches from KioskPreferences, then writes them all back only when Save passes
 * the four-character PIN check. The exit button hands control to the hosting activity through
 * Listener.
 */
package com.alrorix.kiosk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

class SettingsDialogFragment : DialogFragment() {

    /**
     * The hosting activity implements this to handle the exit button; without it the button only
     * closes the dialog.
     */
    interface Listener {
        fun onExitApp()
    }

    /**
     * Lazy because requireContext() throws before the fragment is attached; the first access
     * happens in onViewCreated.
     */
    private val prefs by lazy { KioskPreferences(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is built, or it has no effect.
        setStyle(STYLE_NORMAL, R.style.Theme_KioskWebView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val editWebUrl = view.findViewById<EditText>(R.id.editWebUrl)
        val editKioskPin = view.findViewById<EditText>(R.id.editKioskPin)
        val switchKioskMode = view.findViewById<SwitchCompat>(R.id.switchKioskMode)
        val switchCheckWifi = view.findViewById<SwitchCompat>(R.id.switchCheckWifi)
        val switchCheckInternet = view.findViewById<SwitchCompat>(R.id.switchCheckInternet)
        val switchShowStatusIcons = view.findViewById<SwitchCompat>(R.id.switchShowStatusIcons)
        val switchPullToReload = view.findViewById<SwitchCompat>(R.id.switchPullToReload)
        val switchLockLandscape = view.findViewById<SwitchCompat>(R.id.switchLockLandscape)

        // Initialize fields from saved preferences
        editWebUrl.setText(prefs.webUrl)
        editKioskPin.setText(prefs.kioskPin)

        switchKioskMode.isChecked = prefs.kioskModeEnabled
        switchCheckWifi.isChecked = prefs.checkWifiEnabled
        switchCheckInternet.isChecked = prefs.checkInternetEnabled
        switchShowStatusIcons.isChecked = prefs.showStatusIcons
        switchPullToReload.isChecked = prefs.pullToReloadEnabled
        switchLockLandscape.isChecked = prefs.lockLandscapeEnabled

        // Save button
        view.findViewById<Button>(R.id.btnSave).setOnClickListener {
            // The URL is passed through normalizeUrl before saving, while the PIN is only trimmed,
            // so " 1234 " is stored as "1234".
            val webUrl = prefs.normalizeUrl(editWebUrl.text.toString())
            val pin = editKioskPin.text.toString().trim()

            // Only the length is checked here. On failure nothing is written and the dialog stays
            // open so the user can correct the PIN.
            if (pin.length != 4) {
                Toast.makeText(requireContext(), getString(R.string.settings_pin_must_4), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Every preference is written together, only after validation, so a rejected PIN
            // leaves the stored settings unchanged.
            prefs.webUrl = webUrl
            prefs.kioskPin = pin

            prefs.kioskModeEnabled = switchKioskMode.isChecked
            prefs.checkWifiEnabled = switchCheckWifi.isChecked
            prefs.checkInternetEnabled = switchCheckInternet.isChecked
            prefs.showStatusIcons = switchShowStatusIcons.isChecked
            prefs.pullToReloadEnabled = switchPullToReload.isChecked
            prefs.lockLandscapeEnabled = switchLockLandscape.isChecked

            Toast.makeText(requireContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
            dismiss()
        }

        // Close button
        view.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        // Exit app button
        view.findViewById<Button>(R.id.btnExitApp).setOnClickListener {
            (activity as? Listener)?.onExitApp()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only once the dialog has started, so its size is set here
        // rather than in onCreateView.
        dialog?.window?.apply {
            // MATCH_PARENT in both directions makes the dialog fill the screen, and the
            // transparent background lets the layout's own background show.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
