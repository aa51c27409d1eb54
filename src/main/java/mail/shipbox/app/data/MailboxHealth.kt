/*
 * Builds a health signal for one identity. computeFor reads the account, node status and access
 * token from the repository and the push token from FcmRegistrar, then passes them to compute.
 * compute adds PresenceSnapshot's mailbox and presence flags and picks a MailboxHealthLevel.
 * labelPt turns a level into its Portuguese display text.
 */
package mail.shipbox.app.data

import android.content.Context
import mail.shipbox.app.net.PresenceSnapshot
import mail.shipbox.app.notify.FcmRegistrar

object MailboxHealth {

    fun computeFor(
        context: Context,
        repo: MailRepository,
        identity: IdentityRow,
        presenceBound: Boolean,
        reconnecting: Boolean,
    ): MailboxHealthSignal {
        val account = repo.getAccount(identity.accountId)
        val node = repo.getNodeStatus(identity.accountId)
        // A null or blank token counts as absent.
        val tokenPresent = !repo.getAccessToken(identity.accountId).isNullOrBlank()
        val fcmRegistered = !FcmRegistrar.peekToken(context).isNullOrBlank()
        return compute(
            identity = identity,
            account = account,
            node = node,
            presenceBound = presenceBound,
            reconnecting = reconnecting,
            tokenPresent = tokenPresent,
            fcmPresent = fcmRegistered,
            bootUnknown = node == null,
        )
    }

    // Derives the row level from its inputs and the current presence snapshot.
    fun compute(
        identity: IdentityRow,
        account: Account?,
        node: NodeStatus?,
        presenceBound: Boolean,
        reconnecting: Boolean,
        tokenPresent: Boolean,
        fcmPresent: Boolean,
        bootUnknown: Boolean = false,
    ): MailboxHealthSignal {
        // A null account counts as not accepted.
        val accepted = account?.isRelayAccepted() == true
        val verified = identity.relayMailboxVerified
        val mailboxRegistered = PresenceSnapshot.isMailboxRegistered(identity.email)
        val pushRegistered = PresenceSnapshot.isPresenceBound()
        // Branches are tried in order and the first match wins. For example, an accepted, verified
        // identity with a token that is reconnecting gets SAUDAVEL if its mailbox is registered,
        // and INSTAVEL otherwise.
        val base = when {
            // Node status not known yet: report checking rather than a
            // false NÃO PRONTO.
            bootUnknown && !mailboxRegistered && !reconnecting && node == null ->
                MailboxHealthLevel.VERIFICANDO
            // This is checked after the boot case, so an unaccepted account whose node status is
            // unknown still shows VERIFICANDO.
            !accepted || !verified || !tokenPresent -> MailboxHealthLevel.NAO_PRONTO
            accepted && verified && mailboxRegistered -> MailboxHealthLevel.SAUDAVEL
            accepted && verified &&
                (reconnecting || (pushRegistered && !fcmPresent)) ->
                MailboxHealthLevel.INSTAVEL
            // accepted + verified but not registered yet -> VERIFICANDO.
            accepted && verified -> MailboxHealthLevel.VERIFICANDO
            else -> MailboxHealthLevel.VERIFICANDO
        }
        // The arguments are positional, so their order must match the MailboxHealthSignal
        // constructor.
        return MailboxHealthSignal(
            identity.id,
            identity.email,
            identity.accountId,
            base,
            identity.isDefault,
            accepted,
            verified,
            mailboxRegistered,
            fcmPresent,
            reconnecting,
            tokenPresent,
        )
    }

    /**
     * The when covers every level, so a new level needs a label here.
     */
    fun labelPt(level: MailboxHealthLevel): String = when (level) {
        MailboxHealthLevel.SAUDAVEL -> "Saudável"
        MailboxHealthLevel.INSTAVEL -> "Instável"
        MailboxHealthLevel.NAO_PRONTO -> "Não pronto"
        MailboxHealthLevel.VERIFICANDO -> "Verificando"
    }

}
