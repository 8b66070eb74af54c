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
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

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

/**
 * In a new-item sheet titled [title], opens the date picker (shown by [fm]), types [day], confirms
 * it and saves; returns the local day of the item the backend stored.
 */
fun saveWithDate(sheet: Dialog, fm: FragmentManager, title: String, day: LocalDate): LocalDate {
    sheet.findViewById<View>(R.id.pickDate)!!.performClick()
    ShadowLooper.idleMainLooper()
    val picker = (fm.findFragmentByTag("date") as androidx.fragment.app.DialogFragment).requireDialog()
    picker.findViewById<View>(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick()
    ShadowLooper.idleMainLooper()
    picker.findViewById<TextInputLayout>(com.google.android.material.R.id.mtrl_picker_text_input_date).editText!!
        .setText(day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))
    picker.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
    ShadowLooper.idleMainLooper()
    sheet.findViewById<View>(R.id.saveItem)!!.performClick()
    waitUntil("sheet closes") { !sheet.isShowing }
    val item = runBlocking { BackendApi.listItems(sheet.context) }.items.single { it.title == title }
    return OffsetDateTime.parse(item.dueAt).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
}

/** Runs [block] with the device in a time zone west of UTC. */
fun westOfUtc(block: () -> Unit) {
    val saved = TimeZone.getDefault()
    TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
    try {
        block()
    } finally {
        TimeZone.setDefault(saved)
    }
}
