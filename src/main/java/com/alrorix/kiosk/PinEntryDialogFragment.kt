/*
 * Shows a full-screen four-digit keypad, collects the taps in a buffer, and checks the buffer
 * against the stored kiosk PIN as soon as the fourth digit arrives. The host activity is reached
 * by casting it to Listener. If it does not implement Listener, a correct PIN or the close button
 * only dismisses the dialog. After each change, the four dot indicators are redrawn from the
 * buffer length, and a wrong PIN shows a toast and clears the buffer.
 */
package com.alrorix.kiosk

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

/**
 * Full-screen PIN keypad. Shows filled/empty dots, no digits.
 */
class PinEntryDialogFragment : DialogFragment() {

    interface Listener {
        fun onPinCorrect()
        fun onPinDialogClosed()
    }

    private val prefs: KioskPreferences by lazy { KioskPreferences(requireContext()) }
    /**
     * Holds the typed digits. The click handler caps it at four, not the builder's initial
     * capacity.
     */
    private val pinInput = StringBuilder(4)
    private val pinDotIds = listOf(R.id.pinDot1, R.id.pinDot2, R.id.pinDot3, R.id.pinDot4)
    private var dotEmpty: Drawable? = null
    private var dotFilled: Drawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_KioskWebView)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_pin_entry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both drawables are loaded before any button can trigger updateDots. Until then they are
        // null.
        dotEmpty = ContextCompat.getDrawable(requireContext(), R.drawable.pin_dot_empty_light)
        dotFilled = ContextCompat.getDrawable(requireContext(), R.drawable.pin_dot_filled_light)
        val btnIds = listOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9
        )
        // A button's position in btnIds is the digit it enters, so btn7 at index 7 appends '7'.
        // Reordering this list changes what each button types.
        btnIds.forEachIndexed { index, id ->
            view.findViewById<Button>(id).setOnClickListener {
                // Taps after the fourth digit are ignored, and the fourth tap triggers the check
                // at once.
                if (pinInput.length < 4) {
                    pinInput.append(index)
                    updateDots(view)
                    if (pinInput.length == 4) checkPin(view)
                }
            }
        }
        // Removes the last digit. On an empty buffer it does nothing.
        view.findViewById<Button>(R.id.btnBack).setOnClickListener {
            if (pinInput.isNotEmpty()) {
                pinInput.deleteCharAt(pinInput.length - 1)
                updateDots(view)
            }
        }
        view.findViewById<Button>(R.id.btnCloseDialog).setOnClickListener {
            (activity as? Listener)?.onPinDialogClosed()
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        // Match-parent size plus a transparent window background lets the layout fill the screen.
        // This runs in onStart, when the dialog window exists.
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    private fun updateDots(root: View) {
        pinDotIds.forEachIndexed { index, id ->
            root.findViewById<TextView>(id).apply {
                // With two digits typed, dots 0 and 1 get the filled drawable and dots 2 and 3 the
                // empty one. The text is cleared so no digit is ever shown.
                background = if (index < pinInput.length) dotFilled else dotEmpty
                text = ""
            }
        }
    }

    private fun checkPin(root: View) {
        // The PIN is read from preferences on every check, so a changed PIN applies without
        // reopening the dialog.
        if (pinInput.toString() == prefs.kioskPin) {
            (activity as? Listener)?.onPinCorrect()
            dismiss()
        } else {
            Toast.makeText(requireContext(), getString(R.string.wrong_code), Toast.LENGTH_SHORT).show()
            pinInput.clear()
            updateDots(root)
        }
    }
}
