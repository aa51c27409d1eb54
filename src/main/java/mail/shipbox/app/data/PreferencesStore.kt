/*
 * Keeps the app's session settings, UI flags and per-identity assistant choices in one private
 * SharedPreferences file. Access tokens, admin tokens and LLM API keys go to a separate encrypted
 * file that is opened lazily. load() builds a SessionConfig from both stores, rewrites the stored
 * endpoints through ProductionEndpoints and generates a device id on the first call. save() writes
 * a SessionConfig back, trimming its text fields. Each secret read moves any plaintext copy left
 * in the regular file into the encrypted one and then deletes it.
 */
package mail.shipbox.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import mail.shipbox.app.util.Ids

class PreferencesStore(context: Context) {
    companion object {
        /**
         * These are the fallbacks load() uses for keys that were never saved. DEFAULT_HTTP and
         * DEFAULT_WS hold the same strings as ProductionEndpoints.HTTP and WS.
         */
        const val DEFAULT_HTTP = "https://app.service.example"
        const val DEFAULT_WS = "wss://app.service.example/v1/ws"
        const val DEFAULT_SUB_HOST = "app.service.example"
        const val DEFAULT_SUB_PORT = 443
        const val DEFAULT_MX_HOST = "mx.service.example"
        const val DEFAULT_MX_PORT = 25
        const val DEFAULT_ADMIN = ""

        /**
         * Both stores use the same key name, so getLlmSecret can find a leftover plaintext copy
         * under it; secretRef "abc" becomes "llm_secret_abc".
         */
        fun llmSecretKey(secretRef: String): String = "llm_secret_$secretRef"

        /**
         * The NUL separators keep ("a","bc",k) and ("ab","c",k) from hashing the same input. The
         * SHA-256 digest is written as 64 lowercase hex characters, two per byte, with negative
         * bytes formatted unsigned. Comparing a stored value with a fresh one shows whether any of
         * the three inputs changed, without storing the key itself.
         */
        fun llmFingerprint(baseUrl: String, model: String, apiKey: String): String {
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("$baseUrl\u0000$model\u0000$apiKey".toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }

        private fun llmValidationKey(identityId: String): String = "llm_validation_$identityId"

        /**
         * Every identity id gets its own set of entries; id "7" uses "copilot_list_7",
         * "copilot_list_slug_7" and so on.
         */
        private fun copilotListModeKey(identityId: String): String =
            "copilot_list_$identityId"

        private fun copilotListSlugKey(identityId: String): String =
            "copilot_list_slug_$identityId"

        private fun copilotListModelKey(identityId: String): String =
            "copilot_list_model_$identityId"

        private fun copilotListUrlKey(identityId: String): String =
            "copilot_list_url_$identityId"

        private fun copilotManualModelKey(identityId: String): String =
            "copilot_manual_model_$identityId"

        private fun copilotManualUrlKey(identityId: String): String =
            "copilot_manual_url_$identityId"
    }

    /**
     * The application context is kept instead of the caller's context, so the store holds no
     * reference to a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("shipbox_session", Context.MODE_PRIVATE)

    // Encrypted store for tokens and LLM keys, opened on first use so the
    // Keystore-backed master key is only created when a secret is needed.
    private val secretPrefs: SharedPreferences by lazy {
        // The first access creates or loads the master key. If create throws
        // GeneralSecurityException or IOException, the error surfaces from whichever secret method
        // touched the store first.
        EncryptedSharedPreferences.create(
            appContext,
            "shipbox_secure_secrets",
            MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * On the first call this generates an id with Ids.device() and stores it. Because apply()
     * updates the in-memory map at once, later calls in the same process return that same id.
     */
    fun deviceId(): String {
        val existing = prefs.getString("device_id", null)
        if (existing != null) return existing
        return Ids.device().also { prefs.edit().putString("device_id", it).apply() }
    }

    /**
     * Endpoints are migrated and written back on every call, so a retired host saved earlier is
     * replaced for good the first time the config is read. The remaining fields fall back to the
     * DEFAULT_ constants, and tokens come from the encrypted store through secretString.
     */
    fun load(): SessionConfig {
        val deviceId = deviceId()
        val http = prefs.getString("http_base", DEFAULT_HTTP) ?: DEFAULT_HTTP
        val ws = prefs.getString("ws_url", DEFAULT_WS) ?: DEFAULT_WS
        val migratedHttp = ProductionEndpoints.migrateHttp(http)
        val migratedWs = ProductionEndpoints.migrateWs(ws)
        prefs.edit()
            .putString("http_base", migratedHttp)
            .putString("ws_url", migratedWs)
            .apply()
        return SessionConfig(
            httpBase = migratedHttp,
            wsUrl = migratedWs,
            submissionHost = prefs.getString("sub_host", DEFAULT_SUB_HOST) ?: DEFAULT_SUB_HOST,
            submissionPort = prefs.getInt("sub_port", DEFAULT_SUB_PORT),
            mxHost = prefs.getString("mx_host", DEFAULT_MX_HOST) ?: DEFAULT_MX_HOST,
            mxPort = prefs.getInt("mx_port", DEFAULT_MX_PORT),
            mailbox = prefs.getString("mailbox", "") ?: "",
            accessToken = secretString("access_token", ""),
            adminToken = secretString("admin_token", ""),
            accountId = prefs.getString("account_id", null),
            deviceId = deviceId,
        )
    }

    fun save(config: SessionConfig) {
        prefs.edit()
            .putString("http_base", config.httpBase.trim().trimEnd('/'))
            .putString("ws_url", config.wsUrl.trim())
            .putString("sub_host", config.submissionHost.trim())
            .putInt("sub_port", config.submissionPort)
            .putString("mx_host", config.mxHost.trim())
            .putInt("mx_port", config.mxPort)
            .putString("mailbox", config.mailbox.trim())
            .putString("account_id", config.accountId)
            .putString("device_id", config.deviceId)
            .apply()
        secretPrefs.edit()
            .putString("access_token", config.accessToken.trim())
            .putString("admin_token", config.adminToken.trim())
            .apply()
    }

    fun fcmToken(): String? = prefs.getString("fcm_token", null)

    fun setFcmToken(token: String) {
        prefs.edit().putString("fcm_token", token.trim()).apply()
    }

    /**
     * The cheap checks on the raw mailbox and account id run first. That way load(), which writes
     * prefs and may open the encrypted store, runs only when both are non-blank; a non-blank
     * access token is also required.
     */
    fun isBootstrapped(): Boolean {
        return prefs.getString("mailbox", "")?.isNotBlank() == true &&
            prefs.getString("account_id", null)?.isNotBlank() == true &&
            load().let { existing ->
                existing.mailbox.isNotBlank() &&
                    existing.accessToken.isNotBlank() &&
                    existing.accountId != null
            }
    }

    // Stores the active mailbox, access token and account id on top of the current config.
    fun setActiveSession(mailbox: String, accessToken: String, accountId: String) {
        // Going through load() keeps the endpoints, ports and admin token, and migrates the
        // endpoints before they are saved again.
        save(
            load().copy(
                mailbox = mailbox.trim(),
                accessToken = accessToken.trim(),
                accountId = accountId,
            )
        )
    }

    fun swipeHintSeen(): Boolean = prefs.getBoolean("swipe_hint_seen", false)

    fun setSwipeHintSeen(seen: Boolean = true) {
        prefs.edit().putBoolean("swipe_hint_seen", seen).apply()
    }

    fun introSeen(): Boolean = prefs.getBoolean("intro_seen", false)

    fun setIntroSeen(seen: Boolean = true) {
        prefs.edit().putBoolean("intro_seen", seen).apply()
    }

    // --- Onboarding ----------------------------------------------------------
    fun onboardingDone(): Boolean = prefs.getBoolean("onboarding_done", false)

    fun setOnboardingDone(done: Boolean = true) {
        prefs.edit().putBoolean("onboarding_done", done).apply()
    }

    // --- Appearance ----------------------------------------------------------
    // Defaults to "dark".
    fun themeMode(): String = prefs.getString("theme_mode", "dark") ?: "dark"

    fun setThemeMode(mode: String) {
        prefs.edit().putString("theme_mode", mode).apply()
    }

    /**
     * Automatic purge is on unless it is switched off, unlike the other flags here, which default
     * to false.
     */
    fun purgeAuto(): Boolean = prefs.getBoolean("purge_auto", true)

    fun setPurgeAuto(enabled: Boolean) {
        prefs.edit().putBoolean("purge_auto", enabled).apply()
    }

    // --- Connector flags (Drive / Dropbox) -----------------------------------
    fun connectorDrive(): Boolean = prefs.getBoolean("conn_drive", false)

    fun setConnectorDrive(enabled: Boolean) {
        prefs.edit().putBoolean("conn_drive", enabled).apply()
    }

    fun connectorDropbox(): Boolean = prefs.getBoolean("conn_dropbox", false)

    fun setConnectorDropbox(enabled: Boolean) {
        prefs.edit().putBoolean("conn_dropbox", enabled).apply()
    }

    // --- LLM provider credentials --------------------------------------------
    // API keys are held in EncryptedSharedPreferences under a key derived from
    // the secret_ref.
    fun putLlmSecret(secretRef: String, apiKey: String) {
        // The key is stored exactly as given, without the trimming that save() applies to session
        // tokens.
        secretPrefs.edit().putString(llmSecretKey(secretRef), apiKey).apply()
    }

    // Reads the secret, moving a plaintext copy found in the regular prefs into
    // the encrypted store and removing the plaintext copy.
    fun getLlmSecret(secretRef: String): String? {
        val key = llmSecretKey(secretRef)
        // An encrypted copy always wins; the plaintext store is checked only when no encrypted
        // copy exists.
        secretPrefs.getString(key, null)?.let { return it }
        val legacy = prefs.getString(key, null) ?: return null
        // The value is copied into the encrypted store before the plaintext key is removed. After
        // that, later reads return from the encrypted branch.
        secretPrefs.edit().putString(key, legacy).apply()
        prefs.edit().remove(key).apply()
        return legacy
    }

    fun clearLlmSecret(secretRef: String) {
        val key = llmSecretKey(secretRef)
        secretPrefs.edit().remove(key).apply()
        // An unmigrated plaintext copy goes too, or the next read would bring the key back.
        prefs.edit().remove(key).apply()
    }

    /**
     * This is kept unencrypted in prefs, one entry per identity. It returns null when nothing was
     * set or after clearLlmValidationFingerprint.
     */
    fun llmValidationFingerprint(identityId: String): String? =
        prefs.getString(llmValidationKey(identityId), null)

    fun setLlmValidationFingerprint(identityId: String, fingerprint: String) {
        prefs.edit().putString(llmValidationKey(identityId), fingerprint).apply()
    }

    fun clearLlmValidationFingerprint(identityId: String) {
        prefs.edit().remove(llmValidationKey(identityId)).apply()
    }

    // Number of characters of Copilot's last event kept on-device.
    private val copilotLastEventMaxChars = 400

    // Text of Copilot's last event, truncated to copilotLastEventMaxChars.
    fun setCopilotLastEvent(text: String) {
        // take() keeps at most 400 characters, so a 1,000-character event is stored as its first
        // 400; shorter text is stored whole.
        prefs.edit().putString("copilot_last_event", text.take(copilotLastEventMaxChars)).apply()
    }

    /**
     * The stored text is trimmed and a blank value becomes null, so a saved run of spaces reads as
     * no event.
     */
    fun copilotLastEvent(): String? =
        prefs.getString("copilot_last_event", null)?.trim()?.ifBlank { null }

    /**
     * An identity with nothing stored is in list mode by default.
     */
    fun copilotListMode(identityId: String): Boolean =
        prefs.getBoolean(copilotListModeKey(identityId), true)

    fun setCopilotListMode(identityId: String, listMode: Boolean) {
        prefs.edit().putBoolean(copilotListModeKey(identityId), listMode).apply()
    }

    fun copilotListSlug(identityId: String): String =
        prefs.getString(copilotListSlugKey(identityId), "") ?: ""

    fun copilotListModel(identityId: String): String =
        prefs.getString(copilotListModelKey(identityId), "") ?: ""

    fun copilotListUrl(identityId: String): String =
        prefs.getString(copilotListUrlKey(identityId), "") ?: ""

    /**
     * All three values are written in one edit, so slug, model and url are committed together.
     */
    fun setCopilotListSelection(identityId: String, slug: String, model: String, url: String) {
        prefs.edit()
            .putString(copilotListSlugKey(identityId), slug)
            .putString(copilotListModelKey(identityId), model)
            .putString(copilotListUrlKey(identityId), url)
            .apply()
    }

    fun copilotManualModel(identityId: String): String =
        prefs.getString(copilotManualModelKey(identityId), "") ?: ""

    fun copilotManualUrl(identityId: String): String =
        prefs.getString(copilotManualUrlKey(identityId), "") ?: ""

    /**
     * This checks whether the keys exist, not their values. It is true once
     * setCopilotManualSelection has run for the identity, even with empty strings, which the
     * getters alone cannot tell apart from never-saved.
     */
    fun hasCopilotManualSelection(identityId: String): Boolean =
        prefs.contains(copilotManualModelKey(identityId)) ||
            prefs.contains(copilotManualUrlKey(identityId))

    fun setCopilotManualSelection(identityId: String, model: String, url: String) {
        prefs.edit()
            .putString(copilotManualModelKey(identityId), model)
            .putString(copilotManualUrlKey(identityId), url)
            .apply()
    }

    // Reads a secret from the encrypted store; a plaintext copy still held in
    // `prefs` is moved into `secretPrefs` and removed from `prefs`.
    private fun secretString(key: String, defaultValue: String): String {
        secretPrefs.getString(key, null)?.let { return it }
        // If the key is in neither store, defaultValue is returned and nothing is written.
        val legacy = prefs.getString(key, null) ?: return defaultValue
        secretPrefs.edit().putString(key, legacy).apply()
        prefs.edit().remove(key).apply()
        return legacy
    }
}
