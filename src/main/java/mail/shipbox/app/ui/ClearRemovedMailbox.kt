/*
 * Retires the account's domain on the archive service through the one web profile linked to the
 * account's relay user. It then clears the locally stored LLM secrets for each given reference and
 * the validation fingerprints for each given identity id. If the profile lookup or retireDomain
 * throws, nothing local is cleared.
 */
package mail.shipbox.app.ui

import mail.shipbox.app.archive.ArchiveClient
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.data.Account

internal suspend fun SettingsActivity.clearRemovedMailbox(
    account: Account,
    accountId: String,
    secretRefs: List<String>,
    identityIds: List<String>
) {
    val origin = "https://app.dashboard.example".trimEnd(*charArrayOf())
    // Exactly one linked web profile must match this account, by its relay user id.
    val profile = ArchiveProfiles(applicationContext)
        .all().filter { archive ->
            archive.accountId != null &&
                archive.origin == origin &&
                archive.legacyUserId != null &&
                archive.legacyUserId == account.relayUserId
        }.singleOrNull()
            ?: throw IllegalStateException(
                "Conecte este aplicativo a sua conta Web antes de " +
                    "remover o dominio."
            )
    ArchiveClient(applicationContext, profile)
        .retireDomain(account.domain, accountId)
    // Cleanup runs only after the remote retire returns; empty lists clear nothing.
    secretRefs.forEach(prefs::clearLlmSecret)
    identityIds.forEach(prefs::clearLlmValidationFingerprint)
}
