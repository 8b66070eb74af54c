/*
 * Stores the app's settings in one Preferences DataStore and exposes them as a typed Settings
 * flow. Reads fill in defaults for missing or undecodable values, and writes normalise input by
 * trimming, clamping or sealing before storing. Each setter, migration and sign-out runs as its
 * own DataStore edit, so related keys change together. The migrations are suspend calls that
 * rewrite stored values in place, while resolveBaseUrl applies the same base URL rule at read
 * time.
 */
package com.evvolia.callforge.data

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Dedicated DataStore file for the user's settings.
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "callforge_settings")

class SettingsRepository(private val context: Context) {

    // ignoreUnknownKeys lets stored contact JSON that carries extra fields still decode instead of
    // falling back to an empty list.
    private val json = Json { ignoreUnknownKeys = true }
    private val contactsSerializer = ListSerializer(BusinessContact.serializer())
    private val dirsSerializer = ListSerializer(String.serializer())

    // Key names are the on-disk identifiers, so renaming one strands the value already stored
    // under the old name.
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val DEVICE_TOKEN = stringPreferencesKey("device_token")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val PROMPT_SCOPE = stringPreferencesKey("prompt_scope")
        val BUSINESS_CONTACTS = stringPreferencesKey("business_contacts_json")
        // save clamps this to 1..1440 before storing, while MIN_CALL_SECONDS below is clamped to
        // 0..3600.
        val CONSENT_TIMEOUT_MIN = intPreferencesKey("consent_timeout_min")
        val MIN_CALL_SECONDS = intPreferencesKey("min_call_seconds")
        val STRATEGY_A_ENABLED = booleanPreferencesKey("strategy_a_enabled")
        val IN_APP_RECORDER_ENABLED = booleanPreferencesKey("in_app_recorder_enabled")
        val AUTO_SPEAKER_ENABLED = booleanPreferencesKey("auto_speaker_enabled")
        val WATCHED_DIRS = stringPreferencesKey("watched_dirs_json")
        val PAUSED = booleanPreferencesKey("paused")
        val ALWAYS_ON_MONITOR = booleanPreferencesKey("always_on_monitor")
        val ONBOARDING_COMPLETE = booleanPreferencesKey("onboarding_complete")
        val DEVICE_SETUP_DONE = booleanPreferencesKey("device_setup_done")
        val AUTOSTART_CONFIRMED = booleanPreferencesKey("autostart_confirmed")
        val RECORDING_CONFIRMED = booleanPreferencesKey("recording_confirmed")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_EMAIL = stringPreferencesKey("user_email")
        val CONSENT_FLAGS = stringPreferencesKey("consent_flags_json")
        val THEME_MODE = stringPreferencesKey("theme_mode") // "system" | "light" | "dark"
        // Team WhatsApp number.
        val TEAM_WHATSAPP = stringPreferencesKey("team_whatsapp")
        // Local path of the profile photo (empty = none).
        val AVATAR_PATH = stringPreferencesKey("avatar_path")
    }

    /** Current settings, with defaults for keys that are unset or unreadable. */
    val settingsFlow: Flow<Settings> = context.settingsDataStore.data.map { p ->
        Settings(
            baseUrl = resolveBaseUrl(p[Keys.BASE_URL]),
            deviceToken = TokenCipher.open(p[Keys.DEVICE_TOKEN]),
            deviceId = p[Keys.DEVICE_ID] ?: "pixel10-alex",
            promptScope = p[Keys.PROMPT_SCOPE]?.let { runCatching { PromptScope.valueOf(it) }.getOrNull() }
                ?: PromptScope.ALL_CALLS,
            businessContacts = p[Keys.BUSINESS_CONTACTS]?.let {
                // Malformed JSON is swallowed by runCatching and yields an empty contact list
                // rather than an error, so a corrupt entry silently reads as no contacts.
                runCatching { json.decodeFromString(contactsSerializer, it) }.getOrNull()
            } ?: emptyList(),
            consentTimeoutMin = p[Keys.CONSENT_TIMEOUT_MIN] ?: 30,
            minCallSeconds = p[Keys.MIN_CALL_SECONDS] ?: 25,
            strategyAEnabled = p[Keys.STRATEGY_A_ENABLED] ?: true,
            inAppRecorderEnabled = p[Keys.IN_APP_RECORDER_ENABLED] ?: true,
            autoSpeakerEnabled = p[Keys.AUTO_SPEAKER_ENABLED] ?: false,
            watchedDirs = p[Keys.WATCHED_DIRS]?.let {
                // Only a missing or undecodable value falls back to DEFAULT_WATCHED_DIRS; a stored
                // "[]" decodes to an empty list and stays empty.
                runCatching { json.decodeFromString(dirsSerializer, it) }.getOrNull()
            } ?: Settings.DEFAULT_WATCHED_DIRS,
            paused = p[Keys.PAUSED] ?: false,
            alwaysOnMonitorEnabled = p[Keys.ALWAYS_ON_MONITOR] ?: true,
            userName = p[Keys.USER_NAME] ?: "",
            userEmail = p[Keys.USER_EMAIL] ?: "",
            teamWhatsapp = p[Keys.TEAM_WHATSAPP] ?: "",
            avatarPath = p[Keys.AVATAR_PATH] ?: ""
        )
    }

    // Whitespace is trimmed, so "  Sam " is stored as "Sam".
    suspend fun setUserName(name: String) {
        context.settingsDataStore.edit { prefs -> prefs[Keys.USER_NAME] = name.trim() }
    }

    /** Store (or clear with "") the local path of the downloaded profile photo. */
    suspend fun setAvatarPath(path: String) {
        // Unlike the name setters, the path is stored untrimmed.
        context.settingsDataStore.edit { prefs -> prefs[Keys.AVATAR_PATH] = path }
    }

    /**
     * Sign out: clears the device token, user identity and avatar path and marks
     * onboarding incomplete. The backend URL is kept.
     */
    suspend fun signOut() {
        // Device id, base URL, consent flags and all call settings survive sign-out; only
        // identity, token and avatar are removed.
        context.settingsDataStore.edit { prefs ->
            prefs.remove(Keys.DEVICE_TOKEN)
            prefs.remove(Keys.USER_NAME)
            prefs.remove(Keys.USER_EMAIL)
            prefs.remove(Keys.AVATAR_PATH)
            // Written as false rather than removed; isOnboarded reads both cases as false.
            prefs[Keys.ONBOARDING_COMPLETE] = false
        }
    }

    suspend fun setTeamWhatsapp(number: String) {
        context.settingsDataStore.edit { prefs -> prefs[Keys.TEAM_WHATSAPP] = number.trim() }
    }

    // Takes one snapshot, suspending until DataStore has produced its first value; later changes
    // are not seen.
    suspend fun current(): Settings = settingsFlow.first()

    /**
     * Seal a stored cleartext device_token in place; the value is only rewritten
     * when sealing changes it.
     */
    suspend fun migrateTokenEncryption() {
        // Reading and rewriting inside one edit keeps another writer from changing the token
        // between the read and the write.
        context.settingsDataStore.edit { prefs ->
            val raw = prefs[Keys.DEVICE_TOKEN].orEmpty()
            // An absent or empty token is left alone, so nothing is sealed.
            if (raw.isNotEmpty()) {
                val sealed = TokenCipher.seal(raw)
                // Skipping the write when seal returns its input leaves the stored value
                // untouched.
                if (sealed != raw) prefs[Keys.DEVICE_TOKEN] = sealed
            }
        }
    }

    /**
     * Reset a stored baseUrl that is empty or equal to the legacy default
     * (ignoring case and a trailing slash) to empty, so onboarding asks the user
     * for their own server. Any other URL is kept.
     */
    suspend fun migrateLegacyBaseUrl() {
        context.settingsDataStore.edit { prefs ->
            val stored = prefs[Keys.BASE_URL].orEmpty().trimEnd('/')
            val legacyDefault = "http://203.0.113.10:6443".trimEnd('/')
            // Only trailing slashes are removed and case is ignored, so the legacy default written
            // in upper case with a trailing slash is still reset.
            if (stored.isEmpty() || stored.equals(legacyDefault, ignoreCase = true)) {
                // Stored as empty rather than removed; resolveBaseUrl maps both to "".
                prefs[Keys.BASE_URL] = ""
            }
        }
    }

    /**
     * Pure baseUrl resolver used by [settingsFlow]. An empty stored value means
     * "not configured". A stored URL equal to the legacy default also resolves
     * to empty; any other URL passes through.
     */
    internal fun resolveBaseUrl(stored: String?): String {
        // Applies the migration rule on every read, so a legacy value still resolves to "" even if
        // migrateLegacyBaseUrl never ran. Surrounding whitespace is not trimmed here.
        val baseUrl = stored.orEmpty().trimEnd('/')
        val legacyDefault = "http://203.0.113.10:6443".trimEnd('/')
        return if (baseUrl.isEmpty() || baseUrl.equals(legacyDefault, ignoreCase = true)) "" else baseUrl
    }

    // Writes the connection and call-handling settings in one edit; user name, email, contacts,
    // pause, monitor and theme are left unchanged.
    suspend fun save(
        baseUrl: String,
        deviceToken: String,
        deviceId: String,
        promptScope: PromptScope,
        consentTimeoutMin: Int,
        minCallSeconds: Int,
        strategyAEnabled: Boolean,
        inAppRecorderEnabled: Boolean,
        autoSpeakerEnabled: Boolean,
        watchedDirs: List<String>
    ) {
        context.settingsDataStore.edit { p ->
            p[Keys.BASE_URL] = baseUrl.trim()
            p[Keys.DEVICE_TOKEN] = TokenCipher.seal(deviceToken.trim())
            // A blank id falls back to the same default the read path uses.
            p[Keys.DEVICE_ID] = deviceId.trim().ifEmpty { "pixel10-alex" }
            p[Keys.PROMPT_SCOPE] = promptScope.name
            // Example: 0 is stored as 1 and 2000 as 1440.
            p[Keys.CONSENT_TIMEOUT_MIN] = consentTimeoutMin.coerceIn(1, 1440)
            // Example: -5 is stored as 0.
            p[Keys.MIN_CALL_SECONDS] = minCallSeconds.coerceIn(0, 3600)
            p[Keys.STRATEGY_A_ENABLED] = strategyAEnabled
            p[Keys.IN_APP_RECORDER_ENABLED] = inAppRecorderEnabled
            p[Keys.AUTO_SPEAKER_ENABLED] = autoSpeakerEnabled
            // The list is stored as a JSON array string and decoded with the same serializer in
            // settingsFlow.
            p[Keys.WATCHED_DIRS] = json.encodeToString(dirsSerializer, watchedDirs)
        }
    }

    // Replaces the whole stored list; there is no merge with existing contacts.
    suspend fun setBusinessContacts(contacts: List<BusinessContact>) {
        context.settingsDataStore.edit { p ->
            p[Keys.BUSINESS_CONTACTS] = json.encodeToString(contactsSerializer, contacts)
        }
    }

    suspend fun setPaused(paused: Boolean) {
        context.settingsDataStore.edit { p -> p[Keys.PAUSED] = paused }
    }

    suspend fun setAlwaysOnMonitor(enabled: Boolean) {
        context.settingsDataStore.edit { p -> p[Keys.ALWAYS_ON_MONITOR] = enabled }
    }

    // --- Theme ---
    suspend fun getThemeMode(): String =
        context.settingsDataStore.data.first()[Keys.THEME_MODE] ?: THEME_SYSTEM

    // Any string is accepted; nightModeFor treats anything other than the light or dark values as
    // follow-system.
    suspend fun setThemeMode(mode: String) {
        context.settingsDataStore.edit { p -> p[Keys.THEME_MODE] = mode }
    }

    // --- Onboarding wizard gating & checklist / consent flag persistence ---
    suspend fun isOnboarded(): Boolean =
        context.settingsDataStore.data.first()[Keys.ONBOARDING_COMPLETE] ?: false

    /** True once the device-setup wizard has been finished. */
    suspend fun isDeviceSetupDone(): Boolean =
        context.settingsDataStore.data.first()[Keys.DEVICE_SETUP_DONE] ?: false

    // Read back by isDeviceSetupDone, which treats an unset value as false.
    suspend fun setDeviceSetupDone(done: Boolean) {
        context.settingsDataStore.edit { p -> p[Keys.DEVICE_SETUP_DONE] = done }
    }

    /** Generic persisted boolean for checklist toggles. */
    suspend fun getChecklistFlag(key: String): Boolean =
        context.settingsDataStore.data.first()[booleanPreferencesKey(key)] ?: false

    // The key shares the namespace of Keys, so a name equal to one of them, such as "paused",
    // reads and writes that same setting.
    suspend fun setChecklistFlag(key: String, value: Boolean) {
        context.settingsDataStore.edit { p -> p[booleanPreferencesKey(key)] = value }
    }

    /**
     * Mark first-boot onboarding complete and persist the collected connection,
     * device identity, and consent flags in a single transactional write.
     *
     * @param consentFlagsJson a JSON object of the consent toggles
     */
    suspend fun completeOnboarding(
        baseUrl: String,
        deviceToken: String,
        deviceId: String,
        userName: String,
        userEmail: String,
        consentFlagsJson: String
    ) {
        // All onboarding values and the completion flag land in one edit, so none of them is
        // stored without the others.
        context.settingsDataStore.edit { p ->
            p[Keys.BASE_URL] = baseUrl.trim().trimEnd('/')
            p[Keys.DEVICE_TOKEN] = TokenCipher.seal(deviceToken.trim())
            // No default is applied, so a blank id is stored as "" and settingsFlow returns ""
            // because its fallback applies only to a missing key.
            p[Keys.DEVICE_ID] = deviceId.trim()
            p[Keys.USER_NAME] = userName.trim()
            p[Keys.USER_EMAIL] = userEmail.trim()
            // The JSON is stored as given, without validation.
            p[Keys.CONSENT_FLAGS] = consentFlagsJson
            p[Keys.ONBOARDING_COMPLETE] = true
        }
    }

    companion object {
        const val THEME_SYSTEM = "system"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"

        /** Map a stored theme key to an AppCompatDelegate night mode constant. */
        fun nightModeFor(mode: String): Int = when (mode) {
            THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            THEME_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        // Process-wide single instance.
        @Volatile private var instance: SettingsRepository? = null
        /**
         * Double-checked locking: the volatile read avoids the lock once created, and the second
         * check inside synchronized stops two threads from each building an instance.
         */
        fun get(context: Context): SettingsRepository =
            instance ?: synchronized(this) {
                // The application context is kept rather than the caller's, and only the first
                // caller's context is used; later contexts are ignored.
                instance ?: SettingsRepository(context.applicationContext)
                    .also { instance = it }
            }
    }
}
