package mail.shipbox.app.data

import android.content.ContentValues
import android.database.Cursor
import mail.shipbox.app.util.MimeParse
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class MailRepository {

    /**
     * Matches a failure report to the single sent outbox job carrying its original
     * Message-ID, records a bounce for each failed recipient that job was sent to,
     * and notes the bounced recipients on the job.
     */
    private fun recordLateBounce(
        accountId: String,
        report: MimeParse.FailureReport,
    ): LateBounce? {
        // LIMIT 2 is enough to tell one match from several: zero or two rows both make
        // singleOrNull below return null, so a report whose Message-ID matches more than one sent
        // job records nothing.
        val jobs = mutableListOf<OutboxJob>()
        db().rawQuery(
            """
            SELECT o.id, o.account_id, o.identity_id, o.draft_message_id, o.state,
                   o.attempts, o.last_error, o.last_smtp_code, o.mail_from,
                   o.rcpt_to_json, o.next_attempt_at
            FROM outbox o JOIN messages m ON m.id=o.draft_message_id
            WHERE o.account_id=? AND m.message_id_header=? AND o.state='sent'
            LIMIT 2
            """.trimIndent(),
            arrayOf(accountId, report.originalMessageId),
        ).use { cursor ->
            while (cursor.moveToNext()) jobs.add(outboxJobFromCursor(cursor))
        }
        val job = jobs.singleOrNull() ?: return null
        // Sent recipients are trimmed and lowercased before the membership test. Malformed or
        // missing rcpt_to_json gives an empty set, so no failed recipient matches and the method
        // returns null at the next check.
        val sentRecipients = runCatching {
            val array = JSONArray(job.rcptToJson ?: "[]")
            (0 until array.length()).map { array.getString(it).trim().lowercase(Locale.ROOT) }.toSet()
        }.getOrDefault(emptySet())
        val bounced = report.failedRecipients.filter { it in sentRecipients }
        if (bounced.isEmpty()) return null
        // The recipient id is the first 16 bytes of SHA-256 over job id, a NUL separator and the
        // address, written as 32 hex characters after "rcp_". recordDeliveryEvents derives it the
        // same way, so both refer to the same recipient. Only recipients for which
        // recordRelayRecipientState returns true are kept.
        val recorded = bounced.filter { recipient ->
            val recipientId = MessageDigest.getInstance("SHA-256")
                .digest("${job.id}\u0000$recipient".toByteArray())
                .take(16)
                .joinToString("") { "%02x".format(it) }
                .let { "rcp_$it" }
            recordRelayRecipientState(job, recipientId, "bounced", 550, report.diagnostic)
        }
        if (recorded.isEmpty()) return null
        // The state='sent' guard means nothing is written if the job left the sent state after the
        // query above. The note is cut to 500 characters after joining, so a long recipient list
        // can be truncated mid-address.
        db().update(
            "outbox",
            ContentValues().apply {
                put("last_error", ("Devolvido para " + recorded.joinToString(", ")).take(500))
                put("updated_at", TimeUtc.now())
            },
            "id=? AND state='sent'",
            arrayOf(job.id),
        )
        // Bounces are already recorded here even when the job has no draft message, but the caller
        // then gets null.
        return job.draftMessageId?.let { LateBounce(it, recorded) }
    }

    /**
     * Reads the note written by recordLateBounce, found by its fixed prefix. The newest updated_at
     * wins when several sent jobs share the draft.
     */
    fun lateBounceSummary(messageId: String): String? = db().rawQuery(
        "SELECT last_error FROM outbox WHERE draft_message_id=? " +
            "AND state='sent' AND last_error LIKE 'Devolvido para %' " +
            "ORDER BY updated_at DESC LIMIT 1",
        arrayOf(messageId),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Setting relay_queued=1, or a 550 code when not uncertain, makes the row fail
     * markOutboxSending's claim condition, so the job is never picked up again. The 451 code marks
     * the uncertain case, which delivery_uncertain=1 also blocks.
     */
    fun markRelayTerminalFailure(jobId: String, reason: String, uncertain: Boolean = false) {
        val values = ContentValues().apply {
            put("state", "failed")
            put("relay_queued", 1)
            put("delivery_uncertain", if (uncertain) 1 else 0)
            put("last_smtp_code", if (uncertain) 451 else 550)
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * Marks jobs left in `sending` (and not relay-queued) for longer than
     * [maxAgeSeconds] as failed with uncertain delivery, without scheduling a retry.
     */
    fun reclaimStuckSending(maxAgeSeconds: Long = 180L): Int {
        // Only rows last touched before now minus maxAgeSeconds are reclaimed. With the default
        // 180, a job updated four minutes ago qualifies and one updated two minutes ago does not.
        val cutoff = TimeUtc.minusSeconds(maxAgeSeconds)
        val values = ContentValues().apply {
            put("state", "failed")
            put("delivery_uncertain", 1)
            put("last_error", "Resultado incerto após interrupção; verifique antes de reenviar")
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        // Returns the number of rows changed. Because delivery_uncertain becomes 1,
        // markOutboxSending will refuse these jobs until something clears the flag.
        return db().update(
            "outbox",
            values,
            "state=? AND relay_queued=0 AND updated_at<?",
            arrayOf("sending", cutoff),
        )
    }

    /** Claims the job for sending; returns false if it no longer matches this snapshot or is not retryable. */
    fun markOutboxSending(job: OutboxJob): Boolean {
        val values = ContentValues().apply {
            put("state", "sending")
            put("attempts", job.attempts + 1)
            put("updated_at", TimeUtc.now())
        }
        // This is a compare-and-set on attempts and rcpt_to_json. If another worker already
        // claimed the job (attempts bumped) or the recipients changed, zero rows match and the
        // caller gets false.
        return db().update(
            "outbox",
            values,
            "id=? AND attempts=? AND rcpt_to_json=? AND state IN ('pending','failed')\n               AND relay_queued=0 AND delivery_uncertain=0\n               AND (last_smtp_code IS NULL OR last_smtp_code<500)",
            arrayOf(job.id, job.attempts.toString(), job.rcptToJson ?: "[]"),
        ) > 0
    }

    /**
     * Returns 0 for an unknown job id. markOutboxFailed treats that like a first attempt.
     */
    private fun rawAttempts(jobId: String): Int =
        db().rawQuery("SELECT attempts FROM outbox WHERE id=?", arrayOf(jobId)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    fun recordOutboxEvent(job: OutboxJob, state: String, smtpCode: Int? = null, detail: String? = null) {
        // Malformed or missing recipient JSON records no events at all, not an error.
        val recipients = runCatching {
            val array = JSONArray(job.rcptToJson ?: "[]")
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
        recordDeliveryEvents(job.id, job.accountId, recipients, state, smtpCode, detail)
    }

    private fun recordDeliveryEvents(
        submissionId: String,
        accountId: String,
        recipients: List<String>,
        state: String,
        smtpCode: Int? = null,
        detail: String? = null,
    ) {
        val db = db()
        val now = TimeUtc.now()
        recipients
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { recipient ->
                val recipientId = MessageDigest.getInstance("SHA-256")
                    .digest("$submissionId\u0000$recipient".toByteArray())
                    .take(16)
                    .joinToString("") { "%02x".format(it) }
                    .let { "rcp_$it" }
                // insertOrThrow propagates a failed insert and stops the loop partway through the
                // recipients.
                db.insertOrThrow(
                    "mail_delivery_events",
                    null,
                    ContentValues().apply {
                        put("id", UUID.randomUUID().toString())
                        put("account_id", accountId)
                        put("submission_id", submissionId)
                        put("recipient_id", recipientId)
                        put("state", state)
                        // A null code or blank detail leaves the column unset. Detail is cut to
                        // 300 characters.
                        if (smtpCode != null) put("smtp_code", smtpCode)
                        if (!detail.isNullOrBlank()) put("detail", detail.take(300))
                        put("created_at", now)
                    },
                )
            }
    }

    /**
     * Clearing last_error also removes any earlier failure text. The draft is moved to the sent
     * folder with the same timestamp used for the outbox row.
     */
    fun markOutboxSent(jobId: String, draftMessageId: String?) {
        val now = TimeUtc.now()
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "sent")
                put("sent_at", now)
                put("updated_at", now)
                putNull("last_error")
                put("last_smtp_code", 250)
                put("delivery_uncertain", 0)
            },
            "id=?",
            arrayOf(jobId),
        )
        if (draftMessageId != null) {
            db().update(
                "messages",
                ContentValues().apply {
                    put("folder", "sent")
                    put("sent_at", now)
                    put("sort_at", now)
                    put("updated_at", now)
                },
                "id=?",
                arrayOf(draftMessageId),
            )
        }
    }

    fun markOutboxFailed(jobId: String, error: String, smtpCode: Int?) {
        // markOutboxSending has already incremented attempts. A first failure therefore reads 1,
        // giving 30 s; 3 gives 30 shl 2 = 120 s; 7 gives 1920 s, capped to 1800.
        val attemptCount = rawAttempts(jobId)
        // 5xx failures are not retried; other failures back off exponentially, capped at 30 minutes.
        val delay = if (smtpCode != null && smtpCode >= 500) {
            null
        } else {
            (30L shl (attemptCount - 1).coerceIn(0, 10)).coerceAtMost(1_800L)
        }
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "failed")
                put("last_error", error.take(500))
                put("delivery_uncertain", 0)
                // A null smtpCode keeps the previously stored last_smtp_code. markOutboxSending's
                // retry check still sees that older value.
                if (smtpCode != null) put("last_smtp_code", smtpCode)
                put("updated_at", TimeUtc.now())
                // A null next_attempt_at together with the stored 5xx code keeps the job from
                // being claimed again.
                if (delay == null) putNull("next_attempt_at")
                else put("next_attempt_at", TimeUtc.plusSeconds(delay))
            },
            "id=?",
            arrayOf(jobId),
        )
    }

    /**
     * Same end state as an uncertain markRelayTerminalFailure, but relay_queued is left unchanged.
     * The delivery_uncertain flag alone blocks a reclaim.
     */
    fun markOutboxUncertain(jobId: String, error: String) {
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "failed")
                put("delivery_uncertain", 1)
                put("last_error", error.take(500))
                put("last_smtp_code", 451)
                put("updated_at", TimeUtc.now())
                putNull("next_attempt_at")
            },
            "id=?",
            arrayOf(jobId),
        )
    }

    // Column lookups fall back to the positional index when the name is not in the result set.
    private fun Cursor.columnIndex(name: String): Int = getColumnIndex(name)
    /**
     * The fallback index is the column's position in the SELECT of recordLateBounce, so that
     * column order must be kept.
     */
    private fun Cursor.stringAt(name: String, fallback: Int): String? = columnIndex(name).let { if (it >= 0) getString(it) else getString(fallback) }
    private fun Cursor.intAt(name: String, fallback: Int): Int = columnIndex(name).let { if (it >= 0) getInt(it) else getInt(fallback) }

    /**
     * id, account_id and state are asserted non-null and throw if NULL. last_smtp_code is checked
     * with isNull because getInt would turn NULL into 0, which would read as a retryable code.
     */
    private fun outboxJobFromCursor(c: Cursor) = with(c) { OutboxJob(stringAt("id", 0)!!, stringAt("account_id", 1)!!, stringAt("identity_id", 2), stringAt("draft_message_id", 3), stringAt("state", 4)!!, intAt("attempts", 5), stringAt("last_error", 6), (columnIndex("last_smtp_code").takeIf { it >= 0 } ?: 7).let { if (isNull(it)) null else getInt(it) }, stringAt("mail_from", 8), stringAt("rcpt_to_json", 9), stringAt("next_attempt_at", 10)) }

}
