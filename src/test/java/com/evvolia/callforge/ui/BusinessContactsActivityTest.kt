/*
 * Tests the business contacts screen with a fake contacts provider. A picked phone row is added to
 * the list and stored, a second pick with the same number is refused with a toast, and a long
 * press followed by the dialog's positive button removes it. The provider is registered under the
 * contacts authority so the picker's result URI resolves to it, and the repository is emptied
 * first so the empty view shows at the start.
 */
package com.evvolia.callforge.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.BusinessContact
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BusinessContactsActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** The contacts app's phone rows, as the picker's result URI reads them. */
    class PhonesProvider : ContentProvider() {
        override fun onCreate() = true
        // Returns one row for the last path segment 1 or 2 and none for any other. addRow fills
        // the columns in order and throws when the value count differs from the column count, so
        // the projection is expected to hold two columns, name first and number second. Both rows
        // carry the same number under different names, which is what lets the second pick test
        // refusal by number.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(p).apply {
                when (uri.lastPathSegment) {
                    "1" -> addRow(arrayOf("Priya Sharma", "+919876543210"))
                    "2" -> addRow(arrayOf("Priya (work)", "+919876543210"))
                }
            }
        // The write and type operations report nothing: null results and zero rows affected.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }


    @Test
    fun addsAPickedContactRefusesADuplicateAndRemovesOnLongPress() {
        // Registering under ContactsContract.AUTHORITY routes queries for the phone content URI to
        // the provider above.
        Robolectric.setupContentProvider(PhonesProvider::class.java, ContactsContract.AUTHORITY)
        val repo = SettingsRepository.get(app)
        // Starting from an empty list is what makes the empty view visible before the first pick.
        runBlocking { repo.setBusinessContacts(emptyList()) }
        ActivityScenario.launch(BusinessContactsActivity::class.java).use { sc ->
            lateinit var a: BusinessContactsActivity
            sc.onActivity { a = it }
            val list = a.findViewById<ListView>(R.id.contactList)
            val empty = a.findViewById<View>(R.id.emptyView)
            // Polled rather than asserted, since the empty state is set only once the main looper
            // has run.
            waitUntil("empty state") { empty.visibility == View.VISIBLE }

            // Clicks add, checks that the started request is ACTION_PICK on the phone content URI,
            // then returns a result URI ending in id, which the provider above maps to its row.
            fun pick(id: Int) {
                a.findViewById<View>(R.id.addContactButton).performClick()
                val req = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_PICK, req.intent.action)
                assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, req.intent.data)
                shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
                    Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "$id")))
            }
            pick(1)
            waitUntil("added") { list.adapter.count == 1 }
            // The adapter item joins the name and the number with an em dash.
            assertEquals("Priya Sharma — +919876543210", list.adapter.getItem(0))
            assertEquals(View.GONE, empty.visibility)
            assertEquals(listOf(BusinessContact("Priya Sharma", "+919876543210")),
                runBlocking { repo.current() }.businessContacts)

            pick(2)
            // Waits for any toast at all; its text is checked next, and the unchanged count of 1
            // shows nothing was added.
            waitUntil("duplicate refused") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(a.getString(R.string.contact_already_added), ShadowToast.getTextOfLatestToast())
            assertEquals(1, list.adapter.count)

            // Calls the long-click listener directly for position 0; the confirmation dialog it
            // opens is then accepted with its positive button.
            list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0L)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("removed") { list.adapter.count == 0 }
            assertEquals(View.VISIBLE, empty.visibility)
            // The list and the stored contacts are awaited separately, so the removal must reach
            // the repository as well as the adapter.
            waitUntil("stored") { runBlocking { repo.current() }.businessContacts.isEmpty() }
        }
    }
}
