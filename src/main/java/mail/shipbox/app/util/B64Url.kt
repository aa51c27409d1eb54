/*
 * Decodes and encodes the URL-safe, unpadded base64 used in JWT segments.
 */
package mail.shipbox.app.util

import android.util.Base64

/** URL-safe base64 for JWT segments. */
object B64Url {
    fun decode(data: String): ByteArray {
        val s = data.replace('-', '+').replace('_', '/')
        // Restores the padding that JWTs leave out: a 22-char segment gets pad 2, reaching 24.
        val pad = (4 - s.length % 4) % 4
        val padded = if (pad > 0) s + "=".repeat(pad) else s
        return Base64.decode(padded, Base64.DEFAULT)
    }

    fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
