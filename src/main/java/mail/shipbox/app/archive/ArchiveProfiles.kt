/*
 * Keeps the archive profiles as a JSON array in private SharedPreferences, with each credential
 * encrypted by DeviceCrypto and Base64-encoded. all decodes and decrypts each entry. prepare
 * checks an HTTPS origin, then reuses an unlinked profile or creates one with a random credential.
 * save rewrites the whole array, with the given profile replacing any entry that has the same id.
 * The synchronized methods serialize these read-modify-write cycles. hasLinkedProfile reads
 * without decrypting and returns false on any parse failure.
 */
package mail.shipbox.app.archive

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import mail.shipbox.app.data.DeviceCrypto
import mail.shipbox.app.data.OfflineBufferCrypto
import mail.shipbox.app.data.ProductionEndpoints
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class ArchiveProfiles(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("shipbox.controlled.archive.v1", Context.MODE_PRIVATE)

    fun hasLinkedProfile(): Boolean = runCatching {
        val values = JSONArray(prefs.getString("profiles", "[]"))
        (0 until values.length()).any { index ->
            val value = values.getJSONObject(index)
            value.optString("account").isNotBlank() && value.optString("device").isNotBlank()
        }
    }.getOrDefault(false)

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)
    fun enable(value: Boolean) = check(prefs.edit().putBoolean("enabled", value).commit())

    @Synchronized
    fun all(): List<ArchiveProfile> {
        val values = JSONArray(prefs.getString("profiles", "[]"))
        return (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val protected = Base64.decode(value.getString("credential"), Base64.NO_WRAP)
            ArchiveProfile(value.getString("id"), ProductionEndpoints.migrateHttp(value.getString("origin")), value.optString("account").takeIf { it.isNotBlank() }, value.optString("device").takeIf { it.isNotBlank() }, checkNotNull(DeviceCrypto.decrypt(protected)) { "O acesso do arquivo não pôde ser aberto pelo Android Keystore." }, value.optString("legacy_user").takeIf { it.isNotBlank() })
        }
    }

    @Synchronized
    fun prepare(origin: String): ArchiveProfile {
        val parsed = origin.trim().toHttpUrl()
        require(parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.encodedPath == "/" && parsed.query == null && parsed.fragment == null) { "Informe somente a origem HTTPS do painel." }
        val normalized = parsed.toString().trimEnd('/')
        // An existing profile for this origin that has no account yet is returned, so repeated
        // calls do not pile up duplicates.
        all().firstOrNull { it.origin == normalized && it.accountId == null }?.let { return it }
        // The 32 random bytes become 64 lowercase hex characters, which end the credential after
        // the dot.
        val key = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }
        val profile = ArchiveProfile("arp_" + UUID.randomUUID().toString().replace("-", ""), normalized, null, null, "sbad1_" + UUID.randomUUID().toString().replace("-", "") + "." + key)
        OfflineBufferCrypto.publicKeyB64Url(context.filesDir, profile.id)
        save(profile)
        return profile
    }

    @Synchronized
    fun save(profile: ArchiveProfile) {
        val values = JSONArray()
        (all().filterNot { it.id == profile.id } + profile).forEach { value ->
            values.put(JSONObject().put("id", value.id).put("origin", value.origin).put("account", value.accountId.orEmpty()).put("device", value.deviceId.orEmpty()).put("legacy_user", value.legacyUserId.orEmpty()).put("credential", Base64.encodeToString(DeviceCrypto.encrypt(value.credential), Base64.NO_WRAP)))
        }
        // commit writes synchronously, and a false result becomes an exception, so callers never
        // continue with a profile that was not saved.
        check(prefs.edit().putString("profiles", values.toString()).commit()) { "Não foi possível preservar o acesso no aparelho." }
    }
}
