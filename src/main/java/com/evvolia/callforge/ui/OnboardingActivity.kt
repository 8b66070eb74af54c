/*
 * Handles first-run sign-in for the device: email and password, an emailed one-time code,
 * registration with a name and enrollment code, or Google sign-in. Each path that passes its
 * checks runs a setup wizard before the final server call. The wizard is a list of dialogs built
 * from whichever runtime and overlay permissions are still missing, and it always ends with a
 * consent step. A permission result, onResume after the overlay settings screen, or the consent
 * button moves it forward. When the list runs out, the stored finish action posts credentials with
 * a consent JSON snapshot, saves the returned token and user through SettingsRepository, and opens
 * MainActivity. The flags isSignUpMode and useOtpLogin drive field visibility, Continue enablement
 * and the choice of endpoint, so they must be set before applyAuthMode and finishWithEmail run.
 */
package com.evvolia.callforge.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivityOnboardingBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.OffsetDateTime
import java.util.Locale

/**
 * Holds all onboarding state in plain fields, so it lasts only as long as this activity instance.
 */
class OnboardingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityOnboardingBinding

    /**
     * False means login mode, true means registration; only the switch button flips it.
     */
    private var isSignUpMode = false
    /**
     * Meaningful only in login mode; it becomes true once an OTP request returns and is reset
     * whenever the mode is switched.
     */
    private var useOtpLogin = false
    /**
     * Server auth code from the last successful Google result; the email and OTP paths set it back
     * to null before their wizard starts.
     */
    private var pendingGoogleAuthCode: String? = null
    /**
     * Reset to false at each wizard start and set true only by the consent step's agree button;
     * consentJson reports it as both consent flags.
     */
    private var consentAccepted = false
    /**
     * Rebuilt by beginSetupWizard; setupStepIndex points at the dialog to show next, and an index
     * equal to the size means the wizard is done.
     */
    private var setupSteps: List<SetupStep> = emptyList()
    private var setupStepIndex = 0
    /**
     * Runs once when the index passes the last step and is then cleared, so a later
     * showCurrentSetupDialog at the end does not finish twice.
     */
    private var pendingFinishAction: (() -> Unit)? = null
    /**
     * Set just before opening the overlay settings screen so onResume can tell a return from there
     * apart from any other resume.
     */
    private var waitingForOverlayReturn = false
    /**
     * True while a wizard dialog is up; the back callback checks it, so back cannot close the
     * activity in the middle of setup.
     */
    private var setupDialogShowing = false

    /**
     * Lists the runtime permissions the wizard can ask for: five on API 33 and up (with
     * notifications and READ_MEDIA_AUDIO), four below it (READ_EXTERNAL_STORAGE instead).
     */
    private val runtimePermissions: List<String> = buildList {
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
        add(Manifest.permission.RECORD_AUDIO)
        add(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
        )
    }

    /**
     * Chooses how a step's positive button acts: RUNTIME opens the permission prompt, OVERLAY
     * opens system settings, CONSENT only records agreement.
     */
    private enum class SetupStepKind {
        RUNTIME,
        OVERLAY,
        CONSENT,
    }

    /**
     * Only RUNTIME steps carry a permission name; the title and message are string resource ids
     * resolved when the dialog is shown.
     */
    private data class SetupStep(
        val kind: SetupStepKind,
        val permission: String? = null,
        val titleRes: Int,
        val messageRes: Int,
    )

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. The grant result is ignored: a denied permission still moves
     * the wizard on and later shows up as false in consentJson.
     */
    private val singlePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            advanceSetupWizard()
        }

    /**
     * Handles the Google account picker result and re-enables the Google button first, whatever
     * the outcome.
     */
    private val googleSignInLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            binding.btnContinueGoogle.isEnabled = true
            // getResult throws ApiException when the user cancels or sign-in fails, so both cases
            // go to onFailure and show the cancelled message.
            runCatching {
                GoogleSignIn.getSignedInAccountFromIntent(result.data)
                    .getResult(ApiException::class.java)
            }.onSuccess { account ->
                val code = account?.serverAuthCode
                // A signed-in account without a server auth code is treated the same as a cancel,
                // because finishWithGoogle cannot work without the code.
                if (!code.isNullOrBlank()) {
                    pendingGoogleAuthCode = code
                    clearLoginStatus()
                    beginSetupWizard { finishWithGoogle(code) }
                } else {
                    showLoginError(getString(R.string.onboarding_google_cancelled))
                }
            }.onFailure {
                showLoginError(getString(R.string.onboarding_google_cancelled))
            }
        }

    /**
     * Wires every input field to updateContinueEnabled, so the Continue button follows the current
     * mode's rules on each keystroke.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Switching mode also leaves OTP login, so returning to login shows the password field
        // again rather than the code field.
        binding.btnSwitchMode.setOnClickListener {
            isSignUpMode = !isSignUpMode
            useOtpLogin = false
            binding.otpLayout.visibility = View.GONE
            applyAuthMode()
        }
        binding.btnForgotPassword.setOnClickListener { showForgotPasswordDialog() }
        binding.btnSendOtp.setOnClickListener { sendLoginOtp() }
        binding.codeLayout.setEndIconOnClickListener { scanEnrollQr() }
        binding.inputName.doAfterTextChanged { updateContinueEnabled() }
        binding.inputEmail.doAfterTextChanged { updateContinueEnabled() }
        binding.inputPassword.doAfterTextChanged { updateContinueEnabled() }
        binding.inputEnrollCode.doAfterTextChanged { updateContinueEnabled() }
        binding.inputOtp.doAfterTextChanged { updateContinueEnabled() }
        binding.btnContinueGoogle.setOnClickListener { startGoogleOneTap() }
        binding.btnContinue.setOnClickListener { onContinue() }
        // Back is ignored while a setup step dialog is on screen.
        onBackPressedDispatcher.addCallback(this) {
            if (!setupDialogShowing) finish()
        }
        // Sets up the screen for login mode, since isSignUpMode starts false.
        applyAuthMode()
        clearLoginStatus()
    }

    /**
     * Runs only after the overlay settings screen; granted moves to the next step, otherwise the
     * same step dialog is shown again. That dialog cannot be cancelled and back is ignored, so the
     * wizard stays on the overlay step until permission is given.
     */
    override fun onResume() {
        super.onResume()
        if (waitingForOverlayReturn) {
            waitingForOverlayReturn = false
            if (overlayGranted()) advanceSetupWizard() else showCurrentSetupDialog()
        }
    }

    /**
     * Sets labels and visibility from the two flags. Login with password shows password, forgot
     * and send-code links; login with OTP hides the password and links and shows the code field;
     * sign-up shows name, enrollment code and password.
     */
    private fun applyAuthMode() {
        val login = !isSignUpMode
        binding.headerTitle.setText(
            if (login) R.string.onboarding_login_title else R.string.onboarding_signup_title,
        )
        binding.headerSubtitle.setText(
            if (login) R.string.onboarding_login_subtitle else R.string.onboarding_signup_subtitle,
        )
        binding.btnContinue.setText(
            if (login) R.string.onboarding_sign_in else R.string.onboarding_register,
        )
        binding.btnSwitchMode.setText(
            if (login) R.string.onboarding_switch_signup else R.string.onboarding_switch_login,
        )
        binding.nameLayout.visibility = if (login) View.GONE else View.VISIBLE
        binding.codeLayout.visibility = if (login) View.GONE else View.VISIBLE
        binding.passwordLayout.visibility =
            if (!login || !useOtpLogin) View.VISIBLE else View.GONE
        binding.loginLinksRow.visibility = if (login) View.VISIBLE else View.GONE
        binding.btnForgotPassword.visibility = if (login && !useOtpLogin) View.VISIBLE else View.GONE
        binding.btnSendOtp.visibility = if (login && !useOtpLogin) View.VISIBLE else View.GONE
        binding.otpLayout.visibility = if (login && useOtpLogin) View.VISIBLE else View.GONE
        updateContinueEnabled()
    }

    /**
     * Also serves as the neutral status line: isError false uses the on-surface-variant colour,
     * and a blank message hides the view.
     */
    private fun showLoginError(message: String, isError: Boolean = true) {
        binding.loginStatus.setTextColor(
            getColor(
                if (isError) {
                    com.google.android.material.R.color.design_default_color_error
                } else {
                    R.color.cf_on_surface_variant
                },
            ),
        )
        binding.loginStatus.text = message
        binding.loginStatus.visibility = if (message.isNotBlank()) View.VISIBLE else View.GONE
    }

    private fun clearLoginStatus() {
        binding.loginStatus.text = ""
        binding.loginStatus.visibility = View.GONE
    }

    /**
     * Requires an email, runs sendOtpMessage on the IO dispatcher, and then switches the form to
     * OTP mode whatever the outcome. A result containing "HTTP" or equal to "error" is wrapped in
     * the error string; any other text is shown as neutral status.
     */
    private fun sendLoginOtp() {
        val email = binding.inputEmail.text?.toString()?.trim().orEmpty()
        if (email.isBlank()) {
            showLoginError(getString(R.string.onboarding_forgot_need_email))
            return
        }
        showLoginError(getString(R.string.onboarding_checking), isError = false)
        // Resolved on the main thread before the IO hop, then passed to sendOtpMessage.
        val fallbackSent = getString(R.string.onboarding_otp_sent)
        lifecycleScope.launch {
            val message = withContext(Dispatchers.IO) {
                sendOtpMessage(email, fallbackSent)
            }
            useOtpLogin = true
            applyAuthMode()
            if (message.contains("HTTP") || message == "error") {
                showLoginError(getString(R.string.onboarding_error, message))
            } else {
                showLoginError(message, isError = false)
            }
        }
    }

    /** The stored base-URL setting when one is set, else the default server. */
    internal fun serverUrl(): String =
        runBlocking { SettingsRepository.get(this@OnboardingActivity).current().baseUrl }
            .ifBlank { "https://callforge-server.example" }

    /**
     * Opens the Play services QR scanner limited to QR codes. Accepts "?enroll=ab12cd" inside a
     * link, giving AB12CD, or a bare code of 4 to 16 letters and digits such as "xyz9", giving
     * XYZ9. A value like "ab-12" matches neither and shows a toast.
     */
    private fun scanEnrollQr() {
        val scanner = GmsBarcodeScanning.getClient(
            this,
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val raw = barcode.rawValue.orEmpty()
                // Accept either a link carrying ?enroll=CODE or the bare code itself.
                val enroll = Regex("""[?&]enroll=([A-Za-z0-9]{4,16})""").find(raw)?.groupValues?.get(1)
                    ?: raw.takeIf { Regex("^[A-Za-z0-9]{4,16}$").matches(it) }
                if (enroll != null) {
                    // Locale.US keeps uppercasing independent of the device language; some locales
                    // map letters such as i differently.
                    binding.inputEnrollCode.setText(enroll.uppercase(Locale.US))
                } else {
                    Toast.makeText(this, R.string.onboarding_scan_qr_bad, Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    error.localizedMessage ?: "Scanner unavailable",
                    Toast.LENGTH_LONG,
                ).show()
            }
    }

    /**
     * Builds the email field in code and prefills it from the main email input. setMargins takes
     * raw pixels, not dp. The positive button closes the dialog on its own, so a blank email shows
     * its error on the main screen rather than in the dialog.
     */
    private fun showForgotPasswordDialog() {
        val prefill = binding.inputEmail.text?.toString()?.trim().orEmpty()
        val emailLayout = TextInputLayout(this).apply {
            hint = getString(R.string.onboarding_hint_email)
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(48, 16, 48, 8) }
        }
        val emailInput = TextInputEditText(emailLayout.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(prefill)
        }
        emailLayout.addView(emailInput)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.onboarding_forgot_title)
            .setMessage(R.string.onboarding_forgot_message)
            .setView(emailLayout)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.onboarding_forgot_send) { _, _ ->
                val email = emailInput.text?.toString()?.trim().orEmpty()
                if (email.isBlank()) {
                    showLoginError(getString(R.string.onboarding_forgot_need_email))
                    return@setPositiveButton
                }
                requestPasswordReset(email)
            }
            .show()
    }

    /**
     * Follows the same pattern as sendLoginOtp but does not change the mode, and here the failure
     * sentinel is "unknown" rather than "error".
     */
    private fun requestPasswordReset(email: String) {
        showLoginError(getString(R.string.onboarding_checking), isError = false)
        val fallbackSent = getString(R.string.onboarding_forgot_sent)
        lifecycleScope.launch {
            val message = withContext(Dispatchers.IO) {
                resetPasswordMessage(email, fallbackSent)
            }
            if (message.contains("HTTP") || message == "unknown") {
                showLoginError(getString(R.string.onboarding_error, message))
            } else {
                showLoginError(message, isError = false)
            }
        }
    }

    /**
     * Asks for the email plus Tasks and Calendar scopes and a server auth code for WEB_CLIENT_ID;
     * the true flag forces a code that can be exchanged for a refresh token. The Google button
     * stays disabled until googleSignInLauncher re-enables it.
     */
    private fun startGoogleOneTap() {
        clearLoginStatus()
        binding.btnContinueGoogle.isEnabled = false
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(
                Scope(GOOGLE_TASKS_SCOPE),
                Scope(GOOGLE_CALENDAR_SCOPE),
            )
            .requestServerAuthCode(WEB_CLIENT_ID, true)
            .build()
        val client = GoogleSignIn.getClient(this, options)
        // Sign out first so the account picker is always shown.
        client.signOut().addOnCompleteListener {
            googleSignInLauncher.launch(client.signInIntent)
        }
    }

    /**
     * Checks the same rules as updateContinueEnabled in case Continue is pressed anyway. Sign-up
     * and OTP go straight to the wizard with no server check. Password login first runs
     * checkCredentials on IO and starts the wizard only if it returns true.
     */
    private fun onContinue() {
        val email = binding.inputEmail.text.toString().trim()
        val password = binding.inputPassword.text.toString()
        val otp = binding.inputOtp.text?.toString()?.trim().orEmpty()
        // Read before any early return or coroutine; serverUrl blocks the calling thread while it
        // reads settings.
        val serverUrl = serverUrl()
        clearLoginStatus()
        if (email.isBlank()) {
            showLoginError(getString(R.string.onboarding_fill_fields)); return
        }
        if (isSignUpMode) {
            // Example: a 7-character password fails here even when name and code are filled,
            // matching the 8-character threshold in updateContinueEnabled.
            if (binding.inputName.text.isNullOrBlank() ||
                binding.inputEnrollCode.text.isNullOrBlank() ||
                password.length < 8
            ) {
                showLoginError(getString(R.string.onboarding_fill_fields)); return
            }
            pendingGoogleAuthCode = null
            beginSetupWizard { finishWithEmail() }
            return
        }
        if (useOtpLogin) {
            if (otp.length < 6) {
                showLoginError(getString(R.string.onboarding_fill_fields)); return
            }
            pendingGoogleAuthCode = null
            beginSetupWizard { finishWithEmail() }
            return
        }
        if (password.isBlank()) {
            showLoginError(getString(R.string.onboarding_fill_fields)); return
        }
        // Disabled during the check so repeated taps cannot start several credential requests; it
        // is turned back on when the result arrives.
        binding.btnContinue.isEnabled = false
        showLoginError(getString(R.string.onboarding_checking), isError = false)
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                checkCredentials(serverUrl, email, password)
            }
            binding.btnContinue.isEnabled = true
            if (ok) {
                pendingGoogleAuthCode = null
                clearLoginStatus()
                beginSetupWizard { finishWithEmail() }
            } else {
                showLoginError(getString(R.string.onboarding_login_failed))
            }
        }
    }

    /**
     * Resets consent and rebuilds the steps from the current permission state each time, so a
     * retry skips permissions already granted. The list always holds at least the consent step.
     */
    private fun beginSetupWizard(onComplete: () -> Unit) {
        pendingFinishAction = onComplete
        consentAccepted = false
        setupSteps = buildSetupSteps()
        setupStepIndex = 0
        showCurrentSetupDialog()
    }

    /**
     * Fixed order: phone, call log, notifications (API 33+ only), microphone, media or storage,
     * overlay, consent. Example: on API 33 with only the microphone granted, the list has six
     * steps and the first dialog gets progress arguments 1 and 6.
     */
    private fun buildSetupSteps(): List<SetupStep> {
        val steps = mutableListOf<SetupStep>()
        if (!granted(Manifest.permission.READ_PHONE_STATE)) {
            steps += SetupStep(
                kind = SetupStepKind.RUNTIME,
                permission = Manifest.permission.READ_PHONE_STATE,
                titleRes = R.string.onboarding_setup_phone_title,
                messageRes = R.string.onboarding_setup_phone_message,
            )
        }
        if (!granted(Manifest.permission.READ_CALL_LOG)) {
            steps += SetupStep(
                kind = SetupStepKind.RUNTIME,
                permission = Manifest.permission.READ_CALL_LOG,
                titleRes = R.string.onboarding_setup_calllog_title,
                messageRes = R.string.onboarding_setup_calllog_message,
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            steps += SetupStep(
                kind = SetupStepKind.RUNTIME,
                permission = Manifest.permission.POST_NOTIFICATIONS,
                titleRes = R.string.onboarding_setup_notif_title,
                messageRes = R.string.onboarding_setup_notif_message,
            )
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            steps += SetupStep(
                kind = SetupStepKind.RUNTIME,
                permission = Manifest.permission.RECORD_AUDIO,
                titleRes = R.string.onboarding_setup_mic_title,
                messageRes = R.string.onboarding_setup_mic_message,
            )
        }
        val mediaPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (!granted(mediaPermission)) {
            steps += SetupStep(
                kind = SetupStepKind.RUNTIME,
                permission = mediaPermission,
                titleRes = R.string.onboarding_setup_media_title,
                messageRes = R.string.onboarding_setup_media_message,
            )
        }
        if (!overlayGranted()) {
            steps += SetupStep(
                kind = SetupStepKind.OVERLAY,
                titleRes = R.string.onboarding_setup_overlay_title,
                messageRes = R.string.onboarding_setup_overlay_message,
            )
        }
        // The consent step is always shown last.
        steps += SetupStep(
            kind = SetupStepKind.CONSENT,
            titleRes = R.string.onboarding_setup_consent_title,
            messageRes = R.string.onboarding_setup_consent_message,
        )
        return steps
    }

    /**
     * Shows setupSteps[setupStepIndex] as a dialog that cannot be cancelled, with the progress
     * line above the step message. Past the end, it clears the dialog flag and runs the stored
     * finish action.
     */
    private fun showCurrentSetupDialog() {
        if (setupStepIndex >= setupSteps.size) {
            setupDialogShowing = false
            pendingFinishAction?.invoke()
            pendingFinishAction = null
            return
        }
        val step = setupSteps[setupStepIndex]
        // setupStepIndex is zero-based, so one is added to give a 1-based position for the
        // progress string.
        val progress = getString(
            R.string.onboarding_setup_progress,
            setupStepIndex + 1,
            setupSteps.size,
        )
        setupDialogShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(step.titleRes)
            .setMessage("$progress\n\n${getString(step.messageRes)}")
            .setCancelable(false)
            .setPositiveButton(
                when (step.kind) {
                    SetupStepKind.CONSENT -> R.string.onboarding_setup_agree
                    SetupStepKind.OVERLAY -> R.string.onboarding_setup_allow
                    SetupStepKind.RUNTIME -> R.string.onboarding_setup_allow
                },
            ) { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed first because RUNTIME and OVERLAY hand control to the
                // system; the wizard resumes in the permission callback or in onResume.
                when (step.kind) {
                    SetupStepKind.RUNTIME -> singlePermissionLauncher.launch(
                        step.permission ?: return@setPositiveButton,
                    )
                    SetupStepKind.OVERLAY -> {
                        // Resumed in onResume once the user returns from system settings.
                        waitingForOverlayReturn = true
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    }
                    // Consent advances at once; with consent last, this moves the index past the
                    // end and triggers the finish action.
                    SetupStepKind.CONSENT -> {
                        consentAccepted = true
                        advanceSetupWizard()
                    }
                }
            }
            .show()
    }

    /**
     * The single way forward, reached from the permission callback, onResume after overlay
     * settings, and the consent button.
     */
    private fun advanceSetupWizard() {
        setupStepIndex++
        showCurrentSetupDialog()
    }

    /**
     * Keeps the minimum lengths used by onContinue: sign-up needs name, code and a password of 8
     * or more characters; OTP login needs at least 6 characters of code; password login needs any
     * non-blank password.
     */
    private fun updateContinueEnabled() {
        val emailOk = !binding.inputEmail.text.isNullOrBlank()
        binding.btnContinue.isEnabled = when {
            isSignUpMode -> emailOk &&
                !binding.inputName.text.isNullOrBlank() &&
                !binding.inputEnrollCode.text.isNullOrBlank() &&
                (binding.inputPassword.text?.length ?: 0) >= 8
            useOtpLogin -> emailOk && (binding.inputOtp.text?.length ?: 0) >= 6
            else -> emailOk && !binding.inputPassword.text.isNullOrBlank()
        }
    }

    /**
     * Runtime permission check for this app's own process.
     */
    private fun granted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The overlay permission is not a runtime permission, so it is read through
     * Settings.canDrawOverlays rather than checkSelfPermission.
     */
    private fun overlayGranted(): Boolean = Settings.canDrawOverlays(this)

    /**
     * Snapshot taken at call time, so it reflects grants made during the wizard. Below API 33
     * POST_NOTIFICATIONS is reported true because no runtime grant exists there, and the
     * READ_MEDIA_AUDIO key carries READ_EXTERNAL_STORAGE. accepted_at is OffsetDateTime's ISO-8601
     * text with offset.
     */
    private fun consentJson(): JsonObject = buildJsonObject {
        put("call_detection", consentAccepted)
        put("upload_on_consent", consentAccepted)
        put(
            "permissions",
            buildJsonObject {
                put("READ_PHONE_STATE", granted(Manifest.permission.READ_PHONE_STATE))
                put("READ_CALL_LOG", granted(Manifest.permission.READ_CALL_LOG))
                put(
                    "POST_NOTIFICATIONS",
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
                    else granted(Manifest.permission.POST_NOTIFICATIONS),
                )
                put(
                    "READ_MEDIA_AUDIO",
                    granted(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Manifest.permission.READ_MEDIA_AUDIO
                        } else {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                    ),
                )
                put("RECORD_AUDIO", granted(Manifest.permission.RECORD_AUDIO))
                put("SYSTEM_ALERT_WINDOW", overlayGranted())
            },
        )
        put("accepted_at", OffsetDateTime.now().toString())
    }

    /**
     * Sends the Google auth code, device model, enrollment code and consent to the Google
     * endpoint. The reply must hold device_token, device_id and a user with name and email; any
     * missing key throws and lands in the catch below. On success it stores the session and opens
     * main.
     */
    private fun finishWithGoogle(authCode: String, enrollCodeInput: String? = null) {
        binding.btnContinueGoogle.isEnabled = false
        showLoginError(getString(R.string.onboarding_signing_in), isError = false)
        val serverUrl = serverUrl()
        // Enrollment code: explicit argument, then the Google field, then the sign-up field.
        var enroll = enrollCodeInput?.trim().orEmpty()
        if (enroll.isBlank()) {
            enroll = binding.inputGoogleEnrollCode.text?.toString()?.trim().orEmpty()
        }
        if (enroll.isBlank()) {
            enroll = binding.inputEnrollCode.text?.toString()?.trim().orEmpty()
        }
        lifecycleScope.launch {
            try {
                val response = postJson(
                    serverUrl,
                    "/api/v1/auth/google-one-tap",
                    buildJsonObject {
                        put("auth_code", authCode)
                        put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                        put("enrollment_code", enroll)
                        put("consent", consentJson())
                    },
                )
                val token = response["device_token"]!!.jsonPrimitive.content
                val deviceId = response["device_id"]!!.jsonPrimitive.content
                val user = response["user"]!!.jsonObject
                // completeOnboarding gets a fresh consentJson call, so its stored text is built
                // separately from the one sent in the request body.
                SettingsRepository.get(this@OnboardingActivity)
                    .completeOnboarding(
                        serverUrl,
                        token,
                        deviceId,
                        user["name"]!!.jsonPrimitive.content,
                        user["email"]!!.jsonPrimitive.content,
                        consentJson().toString(),
                    )
                goToMain()
            } catch (error: Exception) {
                // Enabled again so Google can be tried once more (the enrolment-code dialog is
                // modal, and its Sign in disables the button again).
                binding.btnContinueGoogle.isEnabled = true
                // A null or blank message, such as from a missing response key, appears as
                // "unknown".
                val msg = error.message.orEmpty()
                // The enrollment dialog is offered only when no code was sent and the error text
                // points to an unknown account or a missing enrollment_code. Once a code is
                // supplied, a repeat failure shows an error instead of reopening the dialog.
                when {
                    enroll.isBlank() &&
                        (msg.contains("aucun compte") || msg.contains("inconnu") ||
                            msg.contains("enrollment_code", ignoreCase = true)) ->
                        showEnrollmentDialog(authCode)
                    msg.contains("HTTP 429") || msg == "rate_limited" ->
                        showLoginError(getString(R.string.onboarding_rate_limited))
                    else ->
                        showLoginError(
                            getString(R.string.onboarding_error, msg.ifBlank { "unknown" }),
                        )
                }
            }
        }
    }

    /**
     * Asks for an enrollment code after Google sign-in is refused and retries finishWithGoogle
     * with the same auth code. The dialog closes on any button, so a blank entry opens a new copy.
     * Cancel only clears the status line.
     */
    private fun showEnrollmentDialog(authCode: String) {
        val enrollLayout = TextInputLayout(this).apply {
            hint = getString(R.string.onboarding_enroll_dialog_hint)
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(48, 16, 48, 8) }
        }
        val enrollInput = TextInputEditText(enrollLayout.context).apply {
            // Cap-characters suggests uppercase typing, but the entered text is sent only trimmed,
            // without uppercasing.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_VARIATION_NORMAL
        }
        enrollLayout.addView(enrollInput)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.onboarding_enroll_dialog_title)
            .setMessage(R.string.onboarding_enroll_dialog_message)
            .setView(enrollLayout)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> clearLoginStatus() }
            .setPositiveButton(R.string.onboarding_sign_in) { _, _ ->
                val enroll = enrollInput.text?.toString()?.trim().orEmpty()
                if (enroll.isBlank()) {
                    showEnrollmentDialog(authCode)
                    return@setPositiveButton
                }
                finishWithGoogle(authCode, enroll)
            }
            .show()
    }

    /**
     * Chooses the endpoint and body from the mode flags: OTP login posts email and code, password
     * login posts email and password, and sign-up also adds name and enrollment code. The single
     * consent snapshot is sent in the request and then stored.
     */
    private fun finishWithEmail() {
        val serverUrl = serverUrl()
        val consent = consentJson()
        val path: String
        val body: JsonObject
        // OTP is tested before plain login because useOtpLogin does not matter in sign-up mode.
        when {
            !isSignUpMode && useOtpLogin -> {
                path = "/api/v1/auth/verify-otp"
                body = buildJsonObject {
                    put("email", binding.inputEmail.text.toString().trim())
                    put("code", binding.inputOtp.text.toString().trim())
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    put("consent", consent)
                }
            }
            !isSignUpMode -> {
                path = "/api/v1/login-device"
                body = buildJsonObject {
                    put("email", binding.inputEmail.text.toString().trim())
                    put("password", binding.inputPassword.text.toString())
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    put("consent", consent)
                }
            }
            else -> {
                path = "/api/v1/register"
                body = buildJsonObject {
                    put("name", binding.inputName.text.toString().trim())
                    put("email", binding.inputEmail.text.toString().trim())
                    put("password", binding.inputPassword.text.toString())
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    put("enrollment_code", binding.inputEnrollCode.text.toString().trim())
                    put("consent", consent)
                }
            }
        }
        showLoginError(getString(R.string.onboarding_signing_in), isError = false)
        // postJson runs on the IO dispatcher; the success path needs the same four response fields
        // as the Google path, and any exception shows its message or "unknown".
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    postJson(serverUrl, path, body)
                }
                val token = response["device_token"]!!.jsonPrimitive.content
                val deviceId = response["device_id"]!!.jsonPrimitive.content
                val user = response["user"]!!.jsonObject
                SettingsRepository.get(this@OnboardingActivity)
                    .completeOnboarding(
                        serverUrl,
                        token,
                        deviceId,
                        user["name"]!!.jsonPrimitive.content,
                        user["email"]!!.jsonPrimitive.content,
                        consent.toString(),
                    )
                goToMain()
            } catch (error: Exception) {
                showLoginError(
                    getString(R.string.onboarding_error, error.message ?: "unknown"),
                )
            }
        }
    }

    /**
     * finish removes onboarding from the back stack, so back from MainActivity does not return
     * here.
     */
    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * intent gives callers a launch Intent without naming this class.
     */
    companion object {
        /**
         * OAuth client id that the server auth code is requested for; the server must use the same
         * client to redeem it.
         */
        private const val WEB_CLIENT_ID =
            "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        private const val GOOGLE_TASKS_SCOPE = "https://www.googleapis.com/auth/tasks"
        private const val GOOGLE_CALENDAR_SCOPE = "https://www.googleapis.com/auth/calendar.events"

        fun intent(context: Context): Intent =
            Intent(context, OnboardingActivity::class.java)
    }
}
