package mail.shipbox.app.data

/**
 * A queued outgoing message. SMTP codes of 500 and above, or a `cancelled`
 * state, count as permanent failures.
 */
data class OutboxJob(
    val id: String,
    val accountId: String,
    val identityId: String?,
    val draftMessageId: String?,
    val state: String,
    val attempts: Int,
    val lastError: String?,
    val lastSmtpCode: Int? = null,
    val mailFrom: String?,
    val rcptToJson: String?,
    val nextAttemptAt: String?,
) {
    val isPermanentFailure: Boolean
        get() = (lastSmtpCode != null && lastSmtpCode >= 500) || state == "cancelled"
    /**
     * Eight attempts dead-letter a job in any state; below that, a cancelled job never qualifies,
     * because its state is not failed.
     */
    val isDeadLetter: Boolean
        get() = attempts >= 8 || (state == "failed" && isPermanentFailure)
}
