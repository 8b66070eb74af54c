/*
 * Shows and edits the saved list of business contacts. When the screen is created, the list is
 * loaded from the settings repository into the in-memory `contacts` list. Each change goes through
 * that list first: a pick from the system contacts app adds an entry, and a confirmed long-press
 * removes one. After each change the whole list is written back through the repository and the
 * rows are redrawn. Row positions in the view match indexes in `contacts`, because render builds
 * the rows from that list in order.
 */
package com.evvolia.callforge.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evvolia.callforge.R
import com.evvolia.callforge.data.BusinessContact
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivityBusinessContactsBinding
import kotlinx.coroutines.launch

/**
 * Manage the business contacts list. Pick contacts from the system contacts app,
 * or remove by long-press — edits persist immediately.
 */
class BusinessContactsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBusinessContactsBinding
    private val repo by lazy { SettingsRepository.get(this) }
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Holds the working copy that every add and remove edits before the whole list is saved again.
     */
    private var contacts: MutableList<BusinessContact> = mutableListOf()

    // Returns the picked contact's row (display name + its number) from the system
    // contacts app.
    private val pickPhone = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data ?: return@registerForActivityResult
        // addFromUri queries the contacts provider and saves to the repository, so it runs in a
        // coroutine tied to this activity's lifecycle.
        lifecycleScope.launch { addFromUri(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBusinessContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        binding.contactList.adapter = adapter
        binding.contactList.setOnItemLongClickListener { _, _, position, _ ->
            confirmRemove(position)
            true
        }

        binding.addContactButton.setOnClickListener {
            // Picking from the Phone content URI returns a single phone-number row, which
            // addFromUri reads for a name and a number.
            pickPhone.launch(
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            )
        }

        lifecycleScope.launch {
            // Copied into a mutable list so that later adds and removes can edit it in place.
            contacts = repo.current().businessContacts.toMutableList()
            render()
        }
    }

    private suspend fun addFromUri(uri: Uri) {
        // The projection order fixes the column indexes: 0 is the display name and 1 is the
        // number. A null cursor or an empty result adds nothing.
        contentResolver.query(uri, NUMBER_PROJECTION, null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return
            // A missing name becomes an empty string, but a missing number stops the add.
            val name = cursor.getString(0).orEmpty()
            val number = cursor.getString(1) ?: return

            // Don't add duplicates.
            if (contacts.any { it.phoneNumber == number }) {
                Toast.makeText(this, R.string.contact_already_added, Toast.LENGTH_SHORT).show()
                return
            }
            contacts.add(BusinessContact(name, number))
            repo.setBusinessContacts(contacts)
            render()
        }
    }

    private fun confirmRemove(position: Int) {
        // getOrNull ignores a position that no longer exists in the list.
        val contact = contacts.getOrNull(position) ?: return
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.contact_remove_confirm, contact.name))
            .setPositiveButton(R.string.remove) { _, _ ->
                contacts.removeAt(position)
                // The list is saved and redrawn only after the user confirms, so Cancel leaves the
                // list unchanged.
                lifecycleScope.launch { repo.setBusinessContacts(contacts); render() }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun render() {
        // All rows are rebuilt from `contacts` each time, and the empty view shows only when the
        // list has no entries.
        adapter.clear()
        adapter.addAll(contacts.map { "${it.name} — ${it.phoneNumber}" })
        adapter.notifyDataSetChanged()
        binding.emptyView.visibility =
            if (contacts.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private companion object {
        val NUMBER_PROJECTION =
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER)
    }
}
