/*
 * Shows a bottom sheet dialog that opens fully expanded and offers three buttons: one opens a web
 * form in a viewer app, one closes the sheet, and one saves a "hide_until" time one week ahead in
 * the "prefs" shared preferences before closing. onCreateDialog sets the sheet's behavior each
 * time the dialog is shown, onCreateView inflates the layout, and onViewCreated wires the buttons.
 */
package org.dalnoza.app.disastersafety.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kr.go.nema.disasteralert_new.R

class BottomSheetFragment : BottomSheetDialogFragment() {

    private val tag = BottomSheetFragment::class.java.simpleName

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs on every show. If no design_bottom_sheet view is found, the dialog keeps its
        // default behavior.
        dialog.setOnShowListener { di ->
            val bottomSheet = (di as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                Log.d(tag, "onCreateDialog: bottomSheet? let?")
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed set, dragging down hides the sheet instead of stopping at the
                // collapsed peek height.
                behavior.skipCollapsed = true
                behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val invisibleButton = view.findViewById<Button>(R.id.invisibleButton)
        val closeButton = view.findViewById<Button>(R.id.button_close)
        val doNotShowButton = view.findViewById<Button>(R.id.button_do_not_show)

        // Each lookup is null-checked, so a layout without one of these ids just leaves that
        // action unwired.
        invisibleButton?.setOnClickListener {
            val url = "https://feedback.example/form"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        closeButton?.setOnClickListener {
            dismiss()
        }

        doNotShowButton?.setOnClickListener {
            // The time is saved before dismiss, while requireContext still has an attached
            // context.
            hideForOneWeek()
            dismiss()
        }
    }

    private fun hideForOneWeek() {
        val sharedPref = requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, which fits in an Int. Added to the Long
            // clock value, it gives a Long one week ahead.
            putLong("hide_until", System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000)
            // apply writes to disk in the background, so the value can be read back at once but
            // may not be on disk yet.
            apply()
        }
    }
}
