/*
 * Re-checks a downloaded update APK against its expected hash on the IO dispatcher. It then either
 * launches the checker's install intent or shows a failure toast.
 */
package mail.shipbox.app.ui

import android.widget.Toast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mail.shipbox.app.R
import mail.shipbox.app.update.UpdateChecker

/**
 * Re-verifies the APK off the main thread before handing it to the package
 * installer.
 */
internal suspend fun InboxActivity.resumeVerifiedUpdate(
    apkPath: String,
    checker: UpdateChecker,
    expectedHash: String
) {
    val apk = File(apkPath)
    val ok = withContext(Dispatchers.IO) {
        apkMatchesCheck(apk, checker, expectedHash)
    }
    // A false result also covers a file outside the updates directory or an IOException.
    if (ok) {
        startActivity(checker.buildInstallIntent(apk))
    } else {
        Toast.makeText(this@resumeVerifiedUpdate, R.string.update_hash_fail, Toast.LENGTH_LONG).show()
    }
}
