/*
 * Reads JWT payload claims without checking the signature, so callers can decide locally when to
 * renew a token. parseUnverified decodes the second dot-separated segment through B64Url and maps
 * it to Claims. secondsUntilExpiry, isExpired and needsRefresh all build on it and treat a missing
 * exp as already due.
 */
package mail.shipbox.app.util

import org.json.JSONObject

/** Minimal unverified JWT claim extraction for client-side renewal decisions. */
object AccessToken {
    data class Claims(
        val expEpochSec: Long?,
        val sub: String?,
        val email: String?,
        val scopes: Set<String>
    )

    fun parseUnverified(jwt: String): Claims {
        val parts = jwt.split('.')
        /**
         * A token with no dot yields empty Claims rather than an error.
         */
        if (parts.size < 2) return Claims(null, null, null, emptySet())
        return try {
            val json = JSONObject(String(B64Url.decode(parts[1]), Charsets.UTF_8))
            Claims(
                expEpochSec = if (json.has("exp")) json.optLong("exp") else null,
                sub = json.optString("sub").takeIf { it.isNotBlank() },
                email = json.optString("email").takeIf { it.isNotBlank() },
                scopes = buildSet {
                    val arr = json.optJSONArray("scopes")
                    if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
                }
            )
        } catch (e: Exception) {
            // Bad base64 or JSON also collapses to empty Claims, which the expiry helpers then
            // read as expired.
            Claims(null, null, null, emptySet())
        }
    }

    /** Seconds until expiry, or null if `exp` absent. */
    fun secondsUntilExpiry(jwt: String): Long? {
        val exp = parseUnverified(jwt).expEpochSec ?: return null
        val now = System.currentTimeMillis() / 1000L
        return exp - now
    }

    fun isExpired(jwt: String, skewSec: Long = 60): Boolean {
        val remaining = secondsUntilExpiry(jwt) ?: return true
        // With the 60 s default, a token 45 s from exp counts as expired.
        return remaining <= skewSec
    }

    /** True when remaining validity is at or below [renewWithinSec] (or no exp). */
    fun needsRefresh(jwt: String, renewWithinSec: Long = 3600): Boolean {
        val remaining = secondsUntilExpiry(jwt) ?: return true
        return remaining <= renewWithinSec
    }
}
