package mail.shipbox.app.data

import android.content.ContentValues
import android.database.Cursor
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray

// This file is one part of the MailRepository class. It holds the identity
// editing, deletion and outbox queue operations, and the outbox status queries.
// Members used here but declared in other parts of the class:
//   private fun db(): SQLiteDatabase
//   fun getAccount(id: String): Account?
//   fun findIdentityByEmailAny(email: String): IdentityRow?
//   fun reclaimStuckSending(l: Long = 0L): Int
//   private fun outboxJobFromCursor(c: Cursor): OutboxJob
//   fun deleteMessagePermanently(messageId: String): Boolean
//   fun getIdentity(identityId: String): IdentityRow?
//   fun listIdentities(accountId: String): List<IdentityRow>
//   fun countIdentities(accountId: String): Int
//   fun setDefaultIdentity(accountId: String, identityId: String)
//   class OutboxAttention
//   class OutboxCounts
//   class OutboxManualOptions
class MailRepository {

    // ─── Identities ─────────────────────────────────────────────────────────

    fun replaceIdentityEmail(identityId: String, emailRaw: String): IdentityRow {
        // The identity and its account are loaded first, so each missing row fails with its own
        // IllegalArgumentException message before anything is written.
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        val account = getAccount(identity.accountId) ?: throw IllegalArgumentException("account_not_found")
        val email = emailRaw.trim().lowercase()
        if (!email.contains("@")) throw IllegalArgumentException("invalid_email")
        // The split happens at the first "@". For "a@b@c" the local part is "a" and the domain is
        // "b@c", which then has to equal the account domain to pass.
        val local = email.substringBefore("@")
        val domain = email.substringAfter("@")
        if (local.isBlank() || domain.isBlank()) throw IllegalArgumentException("invalid_email")
        // The new address has to stay on the account's own domain. The comparison ignores case.
        if (!domain.equals(account.domain, ignoreCase = true)) {
            throw IllegalArgumentException("domain_mismatch")
        }
        // A match on this same identity is allowed, so saving an unchanged address succeeds. A
        // match on any other identity rejects the change.
        val duplicate = findIdentityByEmailAny(email)
        if (duplicate != null && duplicate.id != identityId) {
            throw IllegalArgumentException("duplicate_email")
        }
        val values = ContentValues().apply {
            put("email", email)
            put("display_name", identity.displayName?.ifBlank { null } ?: local)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "id=?", arrayOf(identityId))
        // The row is re-read so the caller gets the stored values, including the new updated_at.
        return getIdentity(identityId)!!
    }

    fun deleteIdentity(identityId: String) {
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        // An account has to keep at least one identity. When the count is 1 or 0, nothing is
        // deleted.
        if (countIdentities(identity.accountId) <= 1) throw IllegalArgumentException("last_identity")
        // This flag is read before the delete because the row no longer exists afterwards.
        val wasDefault = identity.isDefault
        val messageIds = mutableListOf<String>()
        // Message ids are collected and the cursor is closed before any deletion starts. Each
        // permanent delete therefore runs after this query's cursor is finished.
        db().rawQuery("SELECT id FROM messages WHERE identity_id=?", arrayOf(identityId)).use { c ->
            while (c.moveToNext()) messageIds.add(c.getString(0))
        }
        // Every message tied to the identity is removed permanently before the identity row itself
        // is deleted.
        messageIds.forEach { deleteMessagePermanently(it) }
        db().delete("identities", "id=?", arrayOf(identityId))
        // Deleting the default identity promotes the first identity that listIdentities returns,
        // so the account still has a default. Deleting a non-default identity leaves the current
        // default alone.
        if (wasDefault) {
            val next = listIdentities(identity.accountId).firstOrNull()
            if (next != null) setDefaultIdentity(identity.accountId, next.id)
        }
    }

    /**
     * Sets is_default to 0 on every identity of the account, which leaves none of them marked as
     * default.
     */
    private fun clearDefaultFlags(accountId: String) {
        val values = ContentValues().apply {
            put("is_default", 0)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "account_id=?", arrayOf(accountId))
    }

    /**
     * Columns are read by position: id, account_id, email, display_name, is_default, created_at,
     * then an optional relay_mailbox_verified. That flag is false when the cursor has only six
     * columns or the seventh is null.
     */
    private fun identityFromCursor(c: Cursor): IdentityRow =
        IdentityRow(
            id = c.getString(0),
            accountId = c.getString(1),
            email = c.getString(2),
            displayName = c.getString(3),
            isDefault = c.getInt(4) == 1,
            createdAt = c.getString(5),
            relayMailboxVerified = if (c.columnCount > 6 && !c.isNull(6)) c.getInt(6) == 1 else false,
        )

    /**
     * The flag is stored as 1 or 0. An unknown id matches no row and changes nothing.
     */
    fun setRelayMailboxVerified(identityId: String, verified: Boolean = true) {
        val values = ContentValues().apply {
            put("relay_mailbox_verified", if (verified) 1 else 0)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "id=?", arrayOf(identityId))
    }

    /**
     * Matching is case-insensitive through COLLATE NOCASE on the trimmed address. It updates every
     * identity of the account that has that email.
     */
    fun setRelayMailboxVerifiedByEmail(accountId: String, email: String, verified: Boolean = true) {
        val values = ContentValues().apply {
            put("relay_mailbox_verified", if (verified) 1 else 0)
            put("updated_at", TimeUtc.now())
        }
        db().update(
            "identities",
            values,
            "account_id=? AND email=? COLLATE NOCASE",
            arrayOf(accountId, email.trim()),
        )
    }

    // ─── Outbox ─────────────────────────────────────────────────────────────

    fun getOutboxJobForMessage(messageId: String): OutboxJob? {
        // A draft can have several jobs, and only one is returned. Order is pending, then sending,
        // then failed, then cancelled, then any other state. The newest updated_at breaks ties
        // within a state.
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE draft_message_id=?
            ORDER BY CASE state
                WHEN 'pending' THEN 0 WHEN 'sending' THEN 1 WHEN 'failed' THEN 2
                WHEN 'cancelled' THEN 3 ELSE 4 END,
                updated_at DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(messageId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return outboxJobFromCursor(c)
        }
    }

    /**
     * The job is parked as failed with no next_attempt_at, and the error is cut to 500 characters.
     * There is no state guard, so this applies to a job in any state.
     */
    fun markOutboxDeadLetter(jobId: String, error: String) {
        val values = ContentValues().apply {
            put("state", "failed")
            put("last_error", error.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * Only pending or failed jobs that are neither relay_queued nor delivery_uncertain can be
     * cancelled. Any other job matches zero rows and stays unchanged, with no signal to the
     * caller.
     */
    fun cancelOutboxJob(jobId: String, reason: String = "cancelled") {
        val values = ContentValues().apply {
            put("state", "cancelled")
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update(
            "outbox",
            values,
            "id=? AND state IN ('pending','failed') AND relay_queued=0 AND delivery_uncertain=0",
            arrayOf(jobId),
        )
    }

    /**
     * The same guard is applied to every job of the draft. The result is true when at least one
     * row changed.
     */
    fun cancelOutboxForMessage(messageId: String, reason: String = "cancelled"): Boolean {
        val values = ContentValues().apply {
            put("state", "cancelled")
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        return db().update(
            "outbox",
            values,
            "draft_message_id=? AND state IN ('pending','failed') AND relay_queued=0 AND delivery_uncertain=0",
            arrayOf(messageId),
        ) > 0
    }

    /**
     * An unknown job id returns all four options as false.
     */
    fun outboxManualOptions(jobId: String): OutboxManualOptions {
        db().rawQuery(
            "SELECT state, attempts, relay_queued, delivery_uncertain FROM outbox WHERE id=?",
            arrayOf(jobId),
        ).use { c ->
            if (!c.moveToFirst()) return OutboxManualOptions(false, false, false, false)
            val state = c.getString(0)
            val attempts = c.getInt(1)
            val relayQueued = c.getInt(2) != 0
            val uncertain = c.getInt(3) != 0
            // If relay_queued or delivery_uncertain is set, the job may already have been handed
            // off, so every manual action is refused.
            val notRelayAccepted = !relayQueued && !uncertain
            // Example: a failed job with 3 attempts allows retry-same-id, resend-copy and
            // edit-recipients but not retry-now. At 8 attempts, retry-same-id also turns false.
            return OutboxManualOptions(
                canRetryNow = notRelayAccepted && state == "pending" && attempts == 0,
                canRetryFailedSameId = notRelayAccepted && state == "failed" && attempts < 8,
                canResendNewCopy = notRelayAccepted && state == "failed",
                canEditRecipients = notRelayAccepted && state in setOf("pending", "failed"),
            )
        }
    }

    /**
     * The attempt count is kept, so this update stops matching once attempts reaches 8. Setting
     * next_attempt_at to now makes the job due immediately.
     */
    fun retryOutboxJob(jobId: String): Boolean {
        val values = ContentValues().apply {
            put("state", "pending")
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        return db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND state='failed' AND attempts<8",
            arrayOf(jobId),
        ) > 0
    }

    /** Puts a failed outbox job back to pending with its attempt count reset. */
    fun resendOutboxJob(jobId: String): Boolean {
        // There is no attempts limit in the WHERE clause, so a job that hit 8 attempts can still
        // be put back in the queue this way.
        val values = ContentValues().apply {
            put("state", "pending")
            put("attempts", 0)
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        return db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND state='failed'",
            arrayOf(jobId),
        ) > 0
    }

    fun updateOutboxRecipients(jobId: String, rcpts: List<String>): Boolean {
        // An empty recipient list changes nothing and returns false.
        if (rcpts.isEmpty()) return false
        val values = ContentValues().apply {
            put("rcpt_to_json", JSONArray(rcpts).toString())
            put("state", "pending")
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        // New recipients are accepted only by a pending job with zero attempts that is neither
        // relay_queued nor delivery_uncertain.
        val updated = db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND attempts=0 AND state='pending'",
            arrayOf(jobId),
        )
        // After the job changes, the draft message's to_addrs is synced to the same list. A job
        // with a null draft_message_id updates only the outbox row.
        if (updated > 0) {
            db().rawQuery("SELECT draft_message_id FROM outbox WHERE id=?", arrayOf(jobId)).use { c ->
                if (c.moveToFirst()) {
                    val mid = c.getString(0)
                    if (mid != null) {
                        val mv = ContentValues().apply {
                            put("to_addrs", JSONArray(rcpts).toString())
                            put("updated_at", TimeUtc.now())
                        }
                        db().update("messages", mv, "id=?", arrayOf(mid))
                    }
                }
            }
        }
        return updated > 0
    }

    fun oldestOutboxAttention(accountId: String, identityId: String): OutboxAttention? {
        // Jobs created 120 seconds ago or earlier are picked up as needing attention even without
        // any error.
        val stuckBefore = TimeUtc.minusSeconds(120L)
        // Rows with hard conditions (uncertain delivery, 8 or more attempts, SMTP code 500 or
        // above) sort first, and within each group the oldest created_at comes first.
        db().rawQuery(
            """
            SELECT draft_message_id, state, last_error, last_smtp_code, attempts,
                   delivery_uncertain
            FROM outbox
            WHERE account_id=? AND identity_id=? AND draft_message_id IS NOT NULL
              AND state IN ('pending','sending','failed')
              AND (delivery_uncertain=1 OR attempts>=8 OR last_smtp_code>=500
                   OR created_at<=?)
            ORDER BY CASE WHEN delivery_uncertain=1 OR attempts>=8
                               OR last_smtp_code>=500 THEN 0 ELSE 1 END,
                     created_at ASC
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, identityId, stuckBefore),
        ).use { c ->
            if (!c.moveToFirst()) return null
            val smtpCode = if (c.isNull(3)) null else c.getInt(3)
            val attempts = c.getInt(4)
            val uncertain = c.getInt(5) == 1
            // Hardness is recomputed from the row. Example: not uncertain, 2 attempts, code 421
            // gives hard false, so the row was chosen only for its age. Code 550 gives hard true.
            val hard = uncertain || attempts >= 8 || (smtpCode != null && smtpCode >= 500)
            return OutboxAttention(c.getString(0), hard, c.getString(2), smtpCode)
        }
    }

    fun countOutboxJobs(accountId: String, identityId: String): OutboxCounts {
        // reclaimStuckSending is run with its default argument before the rows are read.
        reclaimStuckSending()
        var active = 0
        var attention = 0
        db().rawQuery(
            """
            SELECT state, attempts, last_smtp_code FROM outbox
            WHERE account_id=? AND identity_id=? AND state IN ('pending','sending','failed')
            """.trimIndent(),
            arrayOf(accountId, identityId),
        ).use { c ->
            while (c.moveToNext()) {
                val state = c.getString(0)
                val attempts = c.getInt(1)
                val code = if (c.isNull(2)) null else c.getInt(2)
                // A row counts as attention if it is failed, has 8 or more attempts, or has an
                // SMTP code of 500 or above. A pending row with code 550 therefore counts as
                // attention, and every other pending or sending row counts as active.
                if (attempts >= 8 || (code != null && code >= 500) || state == "failed") attention++ else active++
            }
        }
        return OutboxCounts(active, attention)
    }

}
