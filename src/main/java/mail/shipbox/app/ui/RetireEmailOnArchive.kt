/*
 * Retires one identity's email on the archive service, then deletes its row from the local
 * repository. The account must exist, and exactly one linked web profile must match its relay user
 * id; otherwise an IllegalStateException stops before any remote or local change.
 */
package mail.shipbox.app.ui

import mail.shipbox.app.archive.ArchiveClient
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.data.IdentityRow

internal suspend fun SettingsActivity.retireEmailOnArchive(
    idn: IdentityRow
) {
    val account =
        repo.getAccount(idn.accountId)
            ?: throw IllegalStateException("Conta indisponivel.")
    val origin = "https://app.dashboard.example".trimEnd(*charArrayOf())
    // Exactly one linked web profile must match this account, by its relay user id.
    val archive = ArchiveProfiles(applicationContext)
        .all().filter { profile ->
            profile.accountId != null &&
                profile.origin == origin &&
                profile.legacyUserId != null &&
                profile.legacyUserId == account.relayUserId
        }.singleOrNull()
            ?: throw IllegalStateException(
                "Conecte este aplicativo a " +
                    "sua conta Web antes de " +
                    "remover o e-mail."
            )
    ArchiveClient(applicationContext, archive)
        .retireMailbox(idn.email, idn.accountId)
    // Deletion comes after the remote call, so a throwing retire leaves the local row in place.
    repo.deleteIdentity(idn.id)
}
