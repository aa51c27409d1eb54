/*
 * Completes an email removal by retiring it on the archive off the main thread. If it was the
 * mailbox stored in settings, the account's default identity, or else its first listed one, takes
 * its place. The code then confirms with a toast, restarts the presence service and rebinds the
 * domain and email lists; any exception shows its message, or a generic error, instead.
 */
package mail.shipbox.app.ui

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.net.MailPresenceService

internal suspend fun SettingsActivity.finishRemoveEmail(
    idn: IdentityRow
) {
    try {
        withContext(Dispatchers.IO) {
            retireEmailOnArchive(idn)
        }
        val old = prefs.load()
        // The comparison ignores case, so a stored address that differs only in letter case is
        // still replaced.
        if (old.mailbox.equals(
                idn.email, ignoreCase = true
            )
        ) {
            // This runs after retireEmailOnArchive has deleted the removed identity's row.
            val next =
                repo.getDefaultIdentity(
                    idn.accountId
                )
                    ?: repo.listIdentities(
                        idn.accountId
                    ).firstOrNull()
            // With no identity left on the account, the stored mailbox keeps the removed address.
            if (next != null) {
                prefs.save(
                    old.copy(
                        mailbox = next.email
                    )
                )
                findViewById<TextView>(
                    R.id.settingsEmail
                ).text = next.email
            }
        }
        Toast.makeText(
            this,
            R.string.settings_email_removed,
            Toast.LENGTH_SHORT
        ).show()
        MailPresenceService.restart(this)
        bindDomainsAndEmails()
    } catch (e: Exception) {
        Toast.makeText(
            this,
            e.message
                ?: getString(
                    R.string.aliases_error_generic
                ),
            Toast.LENGTH_LONG
        ).show()
    }
}
