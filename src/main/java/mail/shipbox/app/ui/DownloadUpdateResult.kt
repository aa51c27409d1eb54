package mail.shipbox.app.ui

import mail.shipbox.app.update.UpdateChecker

/**
 * Downloads the APK and verifies it.
 */
internal suspend fun InboxActivity.downloadUpdateResult(
    checker: UpdateChecker,
    updateInfo: UpdateChecker.UpdateInfo
): UpdateChecker.DownloadResult = checker.downloadAndVerify(updateInfo)
