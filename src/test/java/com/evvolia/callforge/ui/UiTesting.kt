package com.evvolia.callforge.ui

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
