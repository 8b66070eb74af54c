package com.evvolia.callforge.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.evvolia.callforge.R
import com.google.android.material.timepicker.MaterialTimePicker
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The dialog on top when one is showing (the app builds them with MaterialAlertDialogBuilder). */
fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

fun AlertDialog.press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<android.view.View>(id).performClick()
    ShadowLooper.idleMainLooper()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** In a new-item sheet, opens the time picker (shown by [fm]) and confirms a time two hours ahead. */
fun pickTimeTwoHoursAhead(sheet: Dialog, fm: FragmentManager) {
    sheet.findViewById<View>(R.id.pickTime)!!.performClick()
    ShadowLooper.idleMainLooper()
    val picker = fm.findFragmentByTag("time") as MaterialTimePicker
    picker.hour = (picker.hour + 2) % 24
    picker.requireDialog().findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
    ShadowLooper.idleMainLooper()
}
