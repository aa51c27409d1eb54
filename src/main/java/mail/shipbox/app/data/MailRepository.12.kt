/*
 * Nested value types describe outbox counts, manual-action flags and per-message attention
 * details, plus the outcome of storing an inbound message; the enclosing class holds no state.
 */
package mail.shipbox.app.data

class MailRepository {

    data class OutboxManualOptions(
        val canEditRecipients: Boolean,
        val canRetry: Boolean,
        val canResend: Boolean,
        val canDiscard: Boolean
    )

    data class OutboxCounts(
        val pending: Int,
        val failures: Int
    ) {
        /**
         * Recomputed on every read, so 3 pending and 2 failures give 5.
         */
        val unsent: Int get() = pending + failures
    }

    data class OutboxAttention(
        val messageId: String,
        val isFailure: Boolean,
        val reason: String?,
        val smtpCode: Int?
    )

    data class InboundStoreResult(
        val messageId: String,
        val sha256: String,
        val duplicate: Boolean,
        val lateBounce: LateBounce? = null
    )

    data class LateBounce(
        val sentMessageId: String,
        val recipients: List<String>
    )
}
