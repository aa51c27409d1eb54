/*
 * Keeps at most one pending connection in private shared preferences under "pending". It is stored
 * as JSON, encrypted by DeviceCrypto and Base64-encoded. create reuses or replaces it, pending
 * reads it back, and clear removes it. Writes use commit and raise an error if the write fails.
 */
package mail.shipbox.app.archive

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import mail.shipbox.app.data.DeviceCrypto
import org.json.JSONObject

internal class AppWebConnection(context: Context) {
    private val prefs = context.getSharedPreferences("shipbox.app.connection.v1", Context.MODE_PRIVATE)
    fun pending(): PendingAppConnection? = prefs.getString("pending", null)?.let {
        // If decryption yields null, pending reports nothing stored.
        val plain = DeviceCrypto.decrypt(Base64.decode(it, Base64.NO_WRAP)) ?: return@let null
        JSONObject(plain).run { PendingAppConnection(getString("profile"), getString("code"), getLong("expires")) }
    }
    // Reuses a still valid pending connection for the same profile, otherwise stores a new one valid for 30 minutes.
    fun create(profile: ArchiveProfile): PendingAppConnection {
        // Expiry is compared in epoch seconds. An entry for a different profile, or one that has
        // expired, is overwritten by the new one.
        pending()?.takeIf { it.profileId == profile.id && it.expiresAt > System.currentTimeMillis() / 1000 }?.let { return it }
        // 16 and 32 random bytes give 32 and 64 hex characters, so the code is sbac1_ plus 32 hex,
        // a dot, and 64 hex. Expiry is the current epoch second plus 1800.
        val fresh = PendingAppConnection(profile.id, "sbac1_${entropy(16)}.${entropy(32)}", System.currentTimeMillis() / 1000 + 1800)
        val plain = JSONObject().put("profile", fresh.profileId).put("code", fresh.code).put("expires", fresh.expiresAt).toString()
        if (!prefs.edit().putString("pending", Base64.encodeToString(DeviceCrypto.encrypt(plain), Base64.NO_WRAP)).commit()) error("Check failed.")
        return fresh
    }
    private fun entropy(size: Int): String {
        val bytes = ByteArray(size).also(SecureRandom()::nextBytes)
        // Masking with 0xff makes a negative byte such as -1 format as "ff", so each byte yields
        // exactly two characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
    fun clear() { if (!prefs.edit().remove("pending").commit()) error("Check failed.") }
}
