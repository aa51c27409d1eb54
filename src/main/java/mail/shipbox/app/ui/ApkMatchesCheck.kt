package mail.shipbox.app.ui

import java.io.File
import java.io.IOException

import mail.shipbox.app.update.UpdateChecker
import mail.shipbox.app.update.verifiedUpdateStillMatches

/**
 * True only if [apk] is a direct child of the verified updates directory and
 * still matches [expectedHash].
 */
internal fun apkMatchesCheck(
    apk: File,
    checker: UpdateChecker,
    expectedHash: String
): Boolean = try {
    // Canonical paths resolve symlinks and "..", so files outside the updates directory fail.
    apk.canonicalFile.parentFile == checker.updatesDir().canonicalFile &&
        verifiedUpdateStillMatches(apk, expectedHash)
} catch (_: IOException) {
    // An IOException counts as a mismatch.
    false
}
