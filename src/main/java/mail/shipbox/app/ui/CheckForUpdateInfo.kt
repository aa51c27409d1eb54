/*
 * Passes the update check straight to the given checker and returns its result unchanged.
 */
package mail.shipbox.app.ui

import mail.shipbox.app.update.UpdateChecker

internal suspend fun InboxActivity.checkForUpdateInfo(checker: UpdateChecker): UpdateChecker.UpdateInfo =
    checker.check()
