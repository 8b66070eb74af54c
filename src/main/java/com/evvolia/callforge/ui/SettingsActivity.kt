/*
 * Shows the settings screen: it fills a form from SettingsRepository, saves the edited values
 * back, and hosts account actions (photo, name, password, sign-out, Google connection) and the app
 * update. onCreate inflates the binding, wires each section, then starts a coroutine that fills
 * the form through populate, which raises the populating flag so the Strategy A switch does not
 * open the system grant screen for stored values. Backend, storage and download work all run in
 * lifecycleScope coroutines, which are cancelled when the activity is destroyed. Two fields hold
 * the current state. googleConnected decides whether the Google button connects or disconnects,
 * and latestUrl decides whether the update button downloads or checks again.
 */
package com.evvolia.callforge.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.RotateDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.Settings
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivitySettingsBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.update.AppUpdater
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine touches it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var binding: ActivitySettingsBinding
    /**
     * Created on first use, with this activity as the context.
     */
    internal val repo by lazy { SettingsRepository.get(this) }
    /**
     * Mirrors the last backend answer from refreshGoogleStatus. It stays false until that answer
     * arrives, so a tap before then starts the connect flow.
     */
    private var googleConnected = false
    /** True while [populate] fills the form, so the Strategy A switch asks for no grant then. */
    private var populating = false

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. A null uri means the picker was dismissed, and nothing happens.
     */
    private val pickAvatar = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) onAvatarPicked(uri) }

    /**
     * Handles the Google sign-in screen's result. getResult throws ApiException for every failed
     * outcome, including a cancel.
     */
    private val googleSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)
            // A null account or missing auth code is handled by onGoogleCode, which reports it and
            // refreshes the status.
            onGoogleCode(account?.serverAuthCode)
        } catch (e: ApiException) {
            Log.e(TAG, "GoogleSignIn failed status=${e.statusCode}", e)
            // A network error and a user cancel get short toasts. Every other status code opens
            // the diagnostics dialog with the numeric code.
            when (e.statusCode) {
                CommonStatusCodes.NETWORK_ERROR ->
                    toastMsg(getString(R.string.setting_google_failed, "network error"))
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED ->
                    toast(R.string.setting_google_cancelled)
                // Any other status → show setup diagnostics.
                else -> showGoogleSetupHelp(e.statusCode)
            }
            // Only the failure path refreshes here; on success onGoogleCode refreshes after the
            // backend call finishes.
            refreshGoogleStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Reads the section request from the launching intent. The scroll itself is deferred until
        // after layout.
        applyScrollFocus(intent.getStringExtra(EXTRA_FOCUS))

        // The label array must have the same order and size as PromptScope.entries, because
        // populate selects by ordinal and save maps the position back to an entry.
        binding.scopeSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.prompt_scope_labels),
        )

        setupThemeToggle()
        // Also starts a silent update check right away.
        setupUpdate()
        setupAdvancedToggle()
        setupAccount()

        // The Strategy A listener below can be attached before this fill runs, so populate guards
        // it with the populating flag.
        lifecycleScope.launch {
            populate(repo.current())
        }

        // The grant screen opens only when the user turns the switch on, outside populate, on
        // Android 11 or later, and without all-files access. For example, turning it on under
        // Android 10 does nothing here. The switch stays checked whether or not the grant is
        // given.
        binding.strategyASwitch.setOnCheckedChangeListener { _, checked ->
            // All-files access exists from Android 11; earlier versions have no grant to ask for.
            if (checked && !populating && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Environment.isExternalStorageManager()
            ) {
                Toast.makeText(this, R.string.strategy_a_grant_toast, Toast.LENGTH_LONG).show()
                startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName"),
                    )
                )
            }
        }

        binding.businessContactsButton.setOnClickListener {
            startActivity(Intent(this, BusinessContactsActivity::class.java))
        }
        binding.doctorButton.setOnClickListener {
            startActivity(Intent(this, DoctorActivity::class.java))
        }
        // Applied at once in its own coroutine rather than on Save. save() does not pass this
        // value to repo.save.
        binding.alwaysOnSwitch.setOnCheckedChangeListener { _, checked ->
            lifecycleScope.launch { applyAlwaysOnMonitor(checked) }
        }
        // Save writes the form and then closes the screen.
        binding.saveButton.setOnClickListener { save() }
    }

    /**
     * Appearance: Light / Dark / System theme picker. The choice persists and is
     * applied app-wide via AppCompatDelegate.setDefaultNightMode.
     */
    private fun setupThemeToggle() {
        // The stored mode is read in a coroutine. The initial check() runs before the listener is
        // attached, so showing the saved choice does not trigger a save.
        lifecycleScope.launch {
            val mode = repo.getThemeMode()
            binding.themeToggle.check(
                when (mode) {
                    SettingsRepository.THEME_LIGHT -> R.id.themeLight
                    SettingsRepository.THEME_DARK -> R.id.themeDark
                    else -> R.id.themeSystem
                }
            )
            binding.themeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
                if (!isChecked) return@addOnButtonCheckedListener
                // Any id other than light or dark maps to the system mode.
                val newMode = when (checkedId) {
                    R.id.themeLight -> SettingsRepository.THEME_LIGHT
                    R.id.themeDark -> SettingsRepository.THEME_DARK
                    else -> SettingsRepository.THEME_SYSTEM
                }
                // Applies the theme app-wide once it is saved: applying it recreates this activity,
                // which would cancel a save still running in its scope.
                lifecycleScope.launch {
                    saveThemeMode(newMode)
                    AppCompatDelegate.setDefaultNightMode(SettingsRepository.nightModeFor(newMode))
                }
            }
        }
    }

    /** Expand/collapse the Advanced section. */
    private fun setupAdvancedToggle() {
        // The chevron starts pointing down, matching a collapsed section.
        setChevron(false)
        binding.advancedToggle.setOnClickListener {
            // Any visibility other than VISIBLE (GONE or INVISIBLE) counts as collapsed, so the
            // tap expands it.
            val expand = binding.advancedContainer.visibility != View.VISIBLE
            binding.advancedContainer.visibility = if (expand) View.VISIBLE else View.GONE
            binding.advancedToggle.setText(if (expand) R.string.setting_advanced_hide else R.string.setting_advanced)
            setChevron(expand)
        }
    }

    /** Point the chevron up when the section is expanded, down otherwise. */
    private fun setChevron(expanded: Boolean) {
        // If the drawable cannot be loaded, the icon is left unchanged.
        val base = ContextCompat.getDrawable(this, R.drawable.ic_chevron_down) ?: return
        // A RotateDrawable maps its level from 0 to 10000 onto the range fromDegrees..toDegrees.
        // With both ends equal and the level at 10000, it stays fixed at 0° or 180°, which flips
        // the down chevron up. A new drawable is built on each call.
        binding.advancedToggle.icon = RotateDrawable().apply {
            drawable = base
            fromDegrees = if (expanded) 180f else 0f
            toDegrees = fromDegrees
            setLevel(10_000)
        }
    }

    /** Profile: avatar picker, edit name, change password, sign out, Google. */
    private fun setupAccount() {
        binding.avatarContainer.setOnClickListener {
            // Limits the system photo picker to images.
            pickAvatar.launch(
                PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    .build()
            )
        }
        binding.editNameButton.setOnClickListener { showEditNameDialog() }
        binding.changePasswordButton.setOnClickListener { showChangePasswordDialog() }
        binding.signOutButton.setOnClickListener { confirmSignOut() }
        // Google is a single toggle button: "Connect" when off, "Disconnect" when on.
        binding.googleButton.setOnClickListener {
            // Acts on the cached googleConnected value, which refreshGoogleStatus keeps in sync
            // with the button label.
            if (googleConnected) disconnectGoogle() else connectGoogle()
        }
        // Both refreshes ask the backend and fill the views when their coroutines finish.
        refreshGoogleStatus()
        refreshProfile()
    }

    /** Load the account's saved profile and fill in the Slack user ID. */
    private fun refreshProfile() {
        lifecycleScope.launch {
            // If there is no profile, nothing changes. A null Slack ID also leaves the input as it
            // was.
            val profile = BackendApi.getProfile(this@SettingsActivity) ?: return@launch
            profile.slackUserId?.let { binding.slackUserInput.setText(it) }
        }
    }

    /**
     * The user picked a photo from the gallery. Copy it into app-private
     * storage and remember its path. The copy is blocking, so it runs off
     * the main thread.
     */
    private fun onAvatarPicked(uri: Uri) {
        lifecycleScope.launch {
            // The stream copy blocks, so it runs on the IO dispatcher; the result is handled back
            // on the main thread.
            val path = withContext(Dispatchers.IO) {
                runCatching {
                    // The file name is fixed, so each new pick overwrites the previous photo, and
                    // the stored path stays the same.
                    val dest = File(filesDir, "avatar.jpg")
                    // A resolver that cannot open the uri, or any exception during the copy,
                    // yields null. In that case nothing is saved and no message is shown.
                    val input = contentResolver.openInputStream(uri) ?: return@runCatching null
                    input.use { src -> dest.outputStream().use { src.copyTo(it) } }
                    dest.absolutePath
                }.getOrNull()
            }
            // The path is stored and shown only after the copy succeeded.
            if (path != null) {
                repo.setAvatarPath(path)
                loadAvatar(path)
                Toast.makeText(this@SettingsActivity, R.string.setting_photo_updated, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Show the profile photo at [path], or the initials avatar if there is none. */
    private fun loadAvatar(path: String) {
        // A blank path skips decoding. decodeFile returns null for a missing or unreadable file,
        // and any exception also becomes null, so the initials are shown.
        val bitmap = if (path.isBlank()) null
        else runCatching { BitmapFactory.decodeFile(path) }.getOrNull()
        if (bitmap != null) {
            binding.profileAvatarImage.setImageBitmap(bitmap)
            binding.profileAvatarImage.visibility = View.VISIBLE
            // INVISIBLE keeps the initials view's layout space while the photo covers it.
            binding.profileAvatar.visibility = View.INVISIBLE
        } else {
            binding.profileAvatarImage.visibility = View.GONE
            binding.profileAvatar.visibility = View.VISIBLE
        }
    }

    /** Rename the account from a pre-filled dialog. */
    private fun showEditNameDialog() {
        // Inflated without a parent because the dialog supplies its own container.
        val view = layoutInflater.inflate(R.layout.dialog_edit_name, null)
        val nameInput = view.findViewById<EditText>(R.id.nameInput)
        // Pre-filled with the name currently shown in the header.
        nameInput.setText(binding.profileName.text)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_edit_name)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save) { _, _ ->
                val newName = nameInput.text.toString().trim()
                // A blank name is ignored without a message. The dialog still closes, because the
                // standard positive button dismisses it.
                if (newName.isNotEmpty()) lifecycleScope.launch {
                    // The header is updated only after the backend accepts the name; otherwise the
                    // exception message is shown.
                    runCatching { BackendApi.updateName(this@SettingsActivity, newName) }
                        .onSuccess { updateName(newName) }
                        .onFailure { toastMsg(it.message ?: "error") }
                }
            }
            .show()
    }

    /**
     * Change the account password — current + new (twice). The positive button
     * is wired manually so validation errors keep the dialog open for a fix.
     */
    private fun showChangePasswordDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val currentInput = view.findViewById<EditText>(R.id.currentPassword)
        val newInput = view.findViewById<EditText>(R.id.newPassword)
        val confirmInput = view.findViewById<EditText>(R.id.confirmPassword)
        // The positive listener is null here. The real one is attached in the show listener,
        // because getButton returns the button only after the dialog is shown.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_change_password)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        dialog.setOnShowListener {
            // Replacing the button's click listener stops the automatic dismiss. The dialog is
            // passed to changePassword so it can be closed once the change goes through.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val current = currentInput.text.toString()
                val pw = newInput.text.toString()
                val confirm = confirmInput.text.toString()
                when {
                    // Checked in order: length first, then match. For example, "abc123" typed
                    // twice is 6 characters, so the too-short toast appears. The current password
                    // is not checked here.
                    pw.length < 8 -> toast(R.string.setting_password_short)
                    pw != confirm -> toast(R.string.setting_password_mismatch)
                    else -> lifecycleScope.launch { changePassword(current, pw, dialog) }
                }
            }
        }
        dialog.show()
    }

    /** Confirm, then sign out. */
    private fun confirmSignOut() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_sign_out)
            .setMessage(R.string.setting_sign_out_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.setting_sign_out) { _, _ ->
                lifecycleScope.launch { signOutAndRestart() }
            }
            .show()
    }

    /** Ask the backend whether Google is connected and reflect it on the single toggle. */
    private fun refreshGoogleStatus() {
        lifecycleScope.launch {
            // A null status, for example from a failed request, counts as not connected.
            val st = BackendApi.googleStatus(this@SettingsActivity)
            googleConnected = st?.connected == true
            if (googleConnected) {
                binding.googleStatus.text =
                    if (st?.email != null) getString(R.string.setting_google_connected, st.email)
                    else getString(R.string.setting_google_connected_generic)
                binding.googleButton.setText(R.string.setting_google_disconnect)
            } else {
                binding.googleStatus.setText(R.string.setting_google_not_connected)
                binding.googleButton.setText(R.string.setting_google_connect)
            }
        }
    }

    /**
     * Kick off the Google consent flow. Requests an offline server auth code
     * for the Tasks and Calendar events scopes. We sign out of any cached account
     * first so the account picker always shows.
     */
    private fun connectGoogle() {
        binding.googleStatus.setText(R.string.setting_google_checking)
        // Asks for the email plus the Tasks and Calendar events scopes. It also asks for a server
        // auth code for WEB_CLIENT_ID, with a refresh token forced.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope("https://www.googleapis.com/auth/tasks"), Scope("https://www.googleapis.com/auth/calendar.events"))
            .requestServerAuthCode(WEB_CLIENT_ID, /* forceCodeForRefreshToken = */ true)
            .build()
        val client = GoogleSignIn.getClient(this, gso)
        // addOnCompleteListener fires on success or failure, so the sign-in screen opens even if
        // the sign-out fails.
        client.signOut().addOnCompleteListener {
            googleSignInLauncher.launch(client.signInIntent)
        }
    }

    /** Show setup diagnostics for a Google sign-in failure. */
    private fun showGoogleSetupHelp(statusCode: Int) {
        // The status code is formatted into the help text; onGoogleCode passes -1.
        val msg = getString(R.string.setting_google_setup_help, statusCode)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_google_failed_title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun onGoogleCode(code: String?) {
        // A null or blank code cannot be sent to the backend, so the setup help is shown and the
        // status is refreshed instead.
        if (code.isNullOrBlank()) {
            toast(R.string.setting_google_no_code)
            showGoogleSetupHelp(statusCode = -1) // -1 = no code returned
            refreshGoogleStatus()
            return
        }
        lifecycleScope.launch {
            // Sends the one-time code to the backend. Success or failure, the status is refreshed
            // afterwards.
            val result = runCatching { BackendApi.connectGoogle(this@SettingsActivity, code) }
            if (result.isSuccess) {
                toast(R.string.setting_google_connected_toast)
            } else {
                val e = result.exceptionOrNull()
                Log.e(TAG, "Google connect backend failed", e)
                toastMsg(getString(R.string.setting_google_failed, e?.message ?: "error"))
            }
            refreshGoogleStatus()
        }
    }

    private fun disconnectGoogle() {
        lifecycleScope.launch {
            // The refresh afterwards reads the backend state, so the button ends up showing what
            // the disconnect actually achieved.
            runCatching { BackendApi.disconnectGoogle(this@SettingsActivity) }
            toast(R.string.setting_google_disconnected_toast)
            refreshGoogleStatus()
        }
    }

    /** Up to two initials from a name, e.g. "Jane Doe" → "JD". */
    internal fun initialsOf(name: String): String {
        // Splits on single spaces and drops empty pieces, so "  jane   doe smith " becomes
        // ["jane","doe","smith"] and then "JD". A name with no letters yields "U". Tabs are not
        // treated as separators.
        val parts = name.trim().split(" ").filter { it.isNotEmpty() }
        return parts.take(2).joinToString("") { it.first().uppercase() }.ifBlank { "U" }
    }

    /**
     * Short toast for string resources; the long toast below is for free-text messages such as
     * errors.
     */
    internal fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    private fun toastMsg(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    // ---- Update -----------------------------------------------------------------------------

    /** Download URL of a newer version once one is known; null means the button checks again. */
    private var latestUrl: String? = null

    /** Installed (versionCode, versionName). */
    @Suppress("DEPRECATION")
    private fun installedVersion(): Pair<Long, String> {
        // On Android 9 and later the 64-bit longVersionCode is used, otherwise the older int
        // versionCode. A missing versionName becomes "?".
        val info = packageManager.getPackageInfo(packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()
        return code to (info.versionName ?: "?")
    }

    private fun setupUpdate() {
        val installed = installedVersion()
        binding.updateStatus.text = getString(R.string.setting_up_to_date, installed.second)
        // If a newer build is known, the button downloads it; otherwise it runs a check that shows
        // a "checking" status.
        binding.updateButton.setOnClickListener { latestUrl?.let { doUpdate(it) } ?: checkForUpdate(userInitiated = true) }
        // The background check leaves the status text alone until a result arrives.
        checkForUpdate(userInitiated = false)
    }

    private fun checkForUpdate(userInitiated: Boolean) {
        if (userInitiated) binding.updateStatus.text = getString(R.string.setting_checking)
        lifecycleScope.launch {
            // A null response is treated as up to date and clears latestUrl. For example,
            // installed 41 and remote 42 means an update is offered; 42 and 42 means none.
            val info = BackendApi.getLatestVersion(this@SettingsActivity)
            val (installedCode, installedName) = installedVersion()
            if (info != null && info.versionCode > installedCode) {
                // A blank URL is replaced so latestUrl stays non-null and the button takes the
                // download path.
                latestUrl = info.url.ifBlank { "download" }
                binding.updateStatus.text =
                    getString(R.string.setting_update_available, info.versionName, installedName)
                binding.updateButton.text = getString(R.string.setting_update_to, info.versionName)
            } else {
                latestUrl = null
                binding.updateStatus.text = getString(R.string.setting_up_to_date, installedName)
                binding.updateButton.text = getString(R.string.setting_check_update)
            }
        }
    }

    private fun doUpdate(url: String) {
        // Disabled for the whole download and install, which blocks a second tap. The finally
        // block re-enables it.
        binding.updateButton.isEnabled = false
        binding.updateStatus.text = getString(R.string.setting_downloading)
        lifecycleScope.launch {
            try {
                // The progress callback may run off the main thread, hence runOnUiThread. A
                // negative percentage means the progress is unknown, so the generic downloading
                // text is shown.
                val file = AppUpdater.download(this@SettingsActivity, url) { pct ->
                    runOnUiThread {
                        binding.updateStatus.text =
                            if (pct >= 0) getString(R.string.update_progress, pct)
                            else getString(R.string.setting_downloading)
                    }
                }
                // A false result means the installer was not launched, so the user is asked to
                // allow installs from this app.
                val launched = AppUpdater.install(this@SettingsActivity, file)
                binding.updateStatus.text = if (!launched)
                    getString(R.string.update_allow_unknown)
                else getString(R.string.update_ready_installing)
            } catch (e: Throwable) {
                // Any failure in the download or install is shown with its message.
                binding.updateStatus.text =
                    getString(R.string.setting_update_failed, e.message ?: "error")
            } finally {
                binding.updateButton.isEnabled = true
            }
        }
    }

    /** Render the saved settings into the form. */
    private fun populate(s: Settings) {
        // The whole body runs synchronously, and switch listeners fire synchronously on isChecked,
        // so the flag covers exactly these assignments.
        populating = true
        // A blank stored name shows a placeholder, and the initials are taken from that
        // placeholder.
        val name = s.userName.ifBlank { getString(R.string.profile_you) }
        binding.profileName.text = name
        binding.profileEmail.text = s.userEmail
        binding.profileAvatar.text = initialsOf(name)
        loadAvatar(s.avatarPath)
        binding.teamWhatsappInput.setText(s.teamWhatsapp)
        binding.baseUrlInput.setText(s.baseUrl)
        binding.deviceTokenInput.setText(s.deviceToken)
        binding.deviceIdInput.setText(s.deviceId)
        // Relies on the spinner labels following the PromptScope order.
        binding.scopeSpinner.setSelection(s.promptScope.ordinal)
        binding.consentTimeoutInput.setText(s.consentTimeoutMin.toString())
        binding.minCallSecondsInput.setText(s.minCallSeconds.toString())
        binding.strategyASwitch.isChecked = s.strategyAEnabled
        binding.inAppRecorderSwitch.isChecked = s.inAppRecorderEnabled
        binding.autoSpeakerSwitch.isChecked = s.autoSpeakerEnabled
        binding.alwaysOnSwitch.isChecked = s.alwaysOnMonitorEnabled
        // One directory per line, the same format save() reads back.
        binding.watchedDirsInput.setText(s.watchedDirs.joinToString("\n"))
        populating = false
    }

    private fun save() {
        // The spinner position maps straight to the enum entry, so the labels and entries must
        // stay aligned.
        val scope = PromptScope.entries[binding.scopeSpinner.selectedItemPosition]
        // Lines are trimmed and blank ones dropped. For example, "  /a \n\n/b" becomes
        // ["/a","/b"]. If nothing is left, the defaults are saved.
        val dirs = binding.watchedDirsInput.text.toString().lines().map { it.trim() }
            .filter { it.isNotEmpty() }
            .ifEmpty { Settings.DEFAULT_WATCHED_DIRS }
        lifecycleScope.launch {
            // Non-numeric timeout and minimum-call fields fall back to 30 and 25.
            repo.save(
                baseUrl = binding.baseUrlInput.text.toString(),
                deviceToken = binding.deviceTokenInput.text.toString(),
                deviceId = binding.deviceIdInput.text.toString(),
                promptScope = scope,
                consentTimeoutMin = binding.consentTimeoutInput.text.toString().toIntOrNull() ?: 30,
                minCallSeconds = binding.minCallSecondsInput.text.toString().toIntOrNull() ?: 25,
                strategyAEnabled = binding.strategyASwitch.isChecked,
                inAppRecorderEnabled = binding.inAppRecorderSwitch.isChecked,
                autoSpeakerEnabled = binding.autoSpeakerSwitch.isChecked,
                watchedDirs = dirs,
            )
            // Written after the main save, in the same coroutine.
            repo.setTeamWhatsapp(binding.teamWhatsappInput.text.toString())
            // Save the Slack user ID to the account profile; failures are ignored.
            runCatching { BackendApi.updateProfile(this@SettingsActivity, binding.slackUserInput.text.toString()) }
            // The toast and close come only after both repository writes. The Slack update's
            // result does not affect them.
            Toast.makeText(this@SettingsActivity, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation simply closes this screen and returns to whatever opened it.
        finish()
        return true
    }

    /** Scroll to the requested section ("app" or "profile"). */
    private fun applyScrollFocus(focus: String?) {
        // post defers the scroll until after layout, so appSectionHeader.top holds its measured
        // value. A null or unknown focus value leaves the scroll where it is.
        binding.settingsScroll.post {
            when (focus) {
                FOCUS_APP -> binding.settingsScroll.smoothScrollTo(0, binding.appSectionHeader.top)
                // The profile section is at the top of the scroll content.
                FOCUS_PROFILE -> binding.settingsScroll.smoothScrollTo(0, 0)
            }
        }
    }

    companion object {
        /** Intent extra naming the section to scroll to. */
        const val EXTRA_FOCUS = "focus"

        /** Focus on the app section. */
        const val FOCUS_APP = "app"

        /** Focus on the profile section. */
        const val FOCUS_PROFILE = "profile"

        /** Google OAuth web client id used to request a server auth code. */
        private const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

        /**
         * Log tag for the Google sign-in and connect failures.
         */
        private const val TAG = "CallForge.Google"
    }
}
