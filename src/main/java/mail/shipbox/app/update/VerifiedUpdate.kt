package mail.shipbox.app.update

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Returns true iff the freshly-recomputed SHA-256 over [apk] matches [expected].
 * Returns false when [expected] is null, is not a 64-char lowercase-hex digest,
 * or the on-disk file does not pin to it.
 */
internal fun verifiedUpdateStillMatches(apk: File, expected: String?): Boolean {
    // Malformed digests never satisfy verification.
    if (expected == null) return false
    if (!expected.matches(Regex("^[0-9a-f]{64}$"))) return false
    return try {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(apk).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) } == expected
    } catch (_: IOException) {
        false
    }
}
