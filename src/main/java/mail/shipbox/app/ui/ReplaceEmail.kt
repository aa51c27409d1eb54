/*
 * Replaces an identity's address from the settings screen. The new address is first registered
 * with the relay on the IO dispatcher, and only if that succeeds is the identity rewritten in the
 * repository and marked verified. The saved mailbox is updated too when the old address was the
 * primary one. Repository errors become toasts chosen by the exception message.
 */
package mail.shipbox.app.ui

import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.net.MailPresenceService

    /** Registers [email] off the main thread, then swaps it in for [idn] and refreshes the primary mailbox. */
    internal suspend fun SettingsActivity.replaceEmail(email: String, idn: IdentityRow) {
        val okReg = withContext(Dispatchers.IO) { tryRegisterReplacementOnRelay(idn, email) }

        // When the relay rejects the address, nothing local changes, and the retry callback
        // reopens the replace dialog for the same identity.
        if (!okReg) {
            showAliasRegisterFailed(email) {
                showReplaceEmailDialog(idn)
            }
            return
        }
        try {
            val newIdentity = repo.replaceIdentityEmail(idn.id, email)
            // The verified flag goes on the id returned by the replace, not on idn.id.
            repo.setRelayMailboxVerified(newIdentity.id, true)
            val cfg = prefs.load()
            val primary = cfg.mailbox.equals(idn.email, ignoreCase = true) || newIdentity.isDefault
            if (primary) {
                val updated = cfg.copy(mailbox = newIdentity.email)
                prefs.save(updated)
                findViewById<TextView>(R.id.settingsEmail).text = newIdentity.email
            }
            Toast.makeText(
                this@replaceEmail,
                getString(R.string.settings_email_replaced_online, newIdentity.email),
                Toast.LENGTH_LONG,
            ).show()
            // The restart and rebind run only after a fully successful replace.
            MailPresenceService.restart(this@replaceEmail)
            bindDomainsAndEmails()
        } catch (e: IllegalArgumentException) {
            // Unknown or null messages fall back to the generic text, and "domain_mismatch" shares
            // the invalid-address text.
            val msg =
                when (e.message) {
                    "invalid_email" -> R.string.aliases_error_invalid
                    "duplicate_email" -> R.string.aliases_error_duplicate
                    "domain_mismatch" -> R.string.aliases_error_invalid
                    else -> R.string.aliases_error_generic
                }
            Toast.makeText(this@replaceEmail, msg, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this@replaceEmail, R.string.aliases_error_generic, Toast.LENGTH_SHORT).show()
        }
    }
