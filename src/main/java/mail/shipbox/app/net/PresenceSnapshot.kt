/*
 * Holds the process-wide latest presence state in atomic fields and tells the app's own components
 * when it changes. publish stores the phase, bound flag, account id and mailbox set, then
 * broadcasts ACTION_PRESENCE. publishDns only broadcasts and stores nothing. The fields are set
 * one at a time, so a reader running during publish can see some new values alongside some old
 * ones.
 */
package mail.shipbox.app.net

import android.content.Context
import android.content.Intent
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Última fotografia local de presença/DNS. */
object PresenceSnapshot {
    const val ACTION_PRESENCE = "mail.shipbox.app.PRESENCE_CHANGED"
    const val ACTION_DNS = "mail.shipbox.app.DNS_CHANGED"
    const val EXTRA_BOUND = "presence_bound"
    const val EXTRA_DNS_STATE = "dns_state"
    const val EXTRA_ACCOUNT_ID = "account_id"
    const val EXTRA_PHASE = "phase"

    enum class Phase { IDLE, CONNECTING, RECONNECTING, READY, STOPPED }

    private val bound = AtomicBoolean(false)
    private val phase = AtomicReference(Phase.IDLE)
    private val accountIdRef = AtomicReference<String?>(null)
    private val registeredMailboxes = AtomicReference<Set<String>>(emptySet())

    fun isPresenceBound(): Boolean = bound.get()
    fun boundAccountId(): String? = accountIdRef.get()
    fun registeredMailboxes(): Set<String> = registeredMailboxes.get()

    fun isMailboxRegistered(email: String?): Boolean {
        if (email.isNullOrBlank()) return false
        val normalized = email.trim().lowercase(Locale.ROOT)
        return registeredMailboxes.get().any { it.equals(normalized, ignoreCase = true) }
    }

    fun phase(): Phase = phase.get()
    /**
     * CONNECTING also counts, so this is true during a first connect as well.
     */
    fun isReconnecting(): Boolean =
        phase.get() == Phase.RECONNECTING || phase.get() == Phase.CONNECTING

    fun publish(
        context: Context,
        nextPhase: Phase,
        presenceBound: Boolean,
        accountId: String? = null,
        mailboxes: Collection<String>? = null,
    ) {
        bound.set(presenceBound)
        phase.set(nextPhase)
        // A null accountId keeps the previous one; nothing here ever clears it.
        accountId?.let { accountIdRef.set(it) }
        if (mailboxes != null) {
            // Keep only normalized entries that look like addresses
            registeredMailboxes.set(
                mailboxes.map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.contains("@") }
                    .toSet(),
            )
        } else if (!presenceBound) {
            registeredMailboxes.set(emptySet())
        }
        // setPackage limits delivery to receivers in this app.
        val intent = Intent(ACTION_PRESENCE)
            .setPackage(context.packageName)
            .putExtra(EXTRA_PHASE, nextPhase.name)
            .putExtra(EXTRA_BOUND, presenceBound)
        // Uses the stored id, which may come from an earlier publish when this call passed none.
        accountIdRef.get()?.let { intent.putExtra(EXTRA_ACCOUNT_ID, it) }
        context.sendBroadcast(intent)
    }

    /**
     * Leaves all stored fields untouched.
     */
    fun publishDns(context: Context, accountId: String, dnsState: String) {
        context.sendBroadcast(
            Intent(ACTION_DNS)
                .setPackage(context.packageName)
                .putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_DNS_STATE, dnsState),
        )
    }
}
