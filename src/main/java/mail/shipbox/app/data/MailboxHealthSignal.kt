/*
 * Holds one identity's mailbox health snapshot: an overall level next to its relay, presence,
 * push, reconnect and token flags.
 */
package mail.shipbox.app.data

data class MailboxHealthSignal(
    val identityId: String,
    val email: String,
    val accountId: String,
    val level: MailboxHealthLevel,
    val isDefault: Boolean,
    val domainRelayAccepted: Boolean,
    val relayMailboxVerified: Boolean,
    val presenceBound: Boolean,
    val fcmPresent: Boolean,
    val reconnecting: Boolean,
    val tokenPresent: Boolean,
)
