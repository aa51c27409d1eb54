/*
 * Queues outgoing mail for sending and tracks how its delivery progresses, all through the
 * `messages`, `attachments`, `outbox` and `mail_delivery_events` tables reached via `db()`.
 * `enqueueOutbound` resolves identity, thread and reply headers, builds the MIME bytes, and then
 * in one transaction writes the message row, the attachment files and rows, and a new `pending`
 * outbox job. `listPendingOutbox` hands out due jobs. `markOutboxQueuedRelay` moves a job over to
 * relay tracking, where `listRelayTrackedOutbox` lists it. `recordRelayRecipientState` appends
 * per-recipient events only when a recipient's state changes.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import androidx.core.database.sqlite.transaction
import java.io.File
import java.util.UUID
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MarkdownHtml
import mail.shipbox.app.util.SnippetPreview
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray

class MailRepository {

    /**
     * Returns the id of the new outbox job, not the message id. When `draftMessageId` is given,
     * the existing drafts row is overwritten in place and its stored identity, thread and headers
     * are used wherever the matching argument is null.
     */
    fun enqueueOutbound(
        accountId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        cc: List<String> = emptyList(),
        bcc: List<String> = emptyList(),
        attachments: List<PendingAttachment> = emptyList(),
        /** When set, reuse this drafts row id + resolved identity/thread/reply headers from the draft. */
        draftMessageId: String? = null,
        threadId: String? = null,
        inReplyTo: String? = null,
        references: String? = null,
        htmlBody: String? = null,
        replyTo: String? = null,
    ): String {
        // The limit applies to the sizes declared in `PendingAttachment`. For example, three
        // attachments of 2,000,000 bytes each total 6,000,000, which is over 5242880, so the call
        // fails before any query runs.
        require(attachments.sumOf { it.sizeBytes } <= 5242880L) { "attachments_too_large" }
        // This early check rejects a draft that already has a job sending, sent, relay-queued or
        // of uncertain delivery, before any attachment files are read.
        draftMessageId?.let { draftId ->
            db().rawQuery(
                """
                SELECT 1 FROM outbox
                WHERE draft_message_id=?
                  AND (state IN ('sending','sent') OR relay_queued=1 OR delivery_uncertain=1)
                LIMIT 1
                """.trimIndent(),
                arrayOf(draftId),
            ).use { c ->
                require(!c.moveToFirst()) { "outbox_in_flight" }
            }
        }
        val now = TimeUtc.now()
        // Reusing the draft id makes the transaction below run an update instead of an insert, and
        // it puts the attachments under that id's directory.
        val messageId = draftMessageId ?: Ids.message()
        val existingDraft = draftMessageId?.let { getMessage(it) }
        // Identity is taken from the first source that yields one: the draft's identity, then an
        // identity matching `from` for this account, then the account default. If none of these
        // exists, the call throws.
        val identityId =
            existingDraft?.identityId
                ?: findIdentityByEmail(accountId, from)?.id
                ?: defaultIdentityId(accountId)
                ?: error("outbound_identity_missing")
        // An explicit `threadId` wins, then the draft's thread. Only if neither is set is a thread
        // resolved from `inReplyTo` (or the draft's value) and the caller's `references`.
        val resolvedThreadId =
            threadId
                ?: existingDraft?.threadId
                ?: resolveThreadId(
                    accountId = accountId,
                    identityId = identityId,
                    inReplyTo = inReplyTo ?: existingDraft?.inReplyTo,
                    references = references,
                )
        val effInReplyTo = inReplyTo ?: existingDraft?.inReplyTo
        // Example: no `references` given, and the draft has no references header but has inReplyTo
        // `<a@x>` and header `<b@x>`. The result is then `<a@x> <b@x>`. If both of those are null,
        // the join gives "", which `ifBlank` turns into null.
        val effRefs =
            references
                ?: existingDraft?.referencesHeader
                ?: listOfNotNull(existingDraft?.inReplyTo, existingDraft?.messageIdHeader)
                    .joinToString(" ")
                    .ifBlank { null }
        // The same header string goes into the MIME bytes and into the `message_id_header` column.
        val messageIdHeader = "<$messageId@shipbox.local>"

        // Attachment bytes read up front, with the id and relative storage path they will be saved under.
        class StagedAtt(
            val pending: PendingAttachment,
            val bytes: ByteArray,
            val attId: String,
            val relPath: String,
        )

        // All files are read into memory before the transaction, so a missing file fails the call
        // before anything is written. A zero-length file also fails the `require`.
        val stagedFiles =
            attachments.map { att ->
                val src = File(att.absolutePath)
                require(src.isFile && src.length() > 0) { "attachment_missing:${att.filename}" }
                val attId = Ids.attachment()
                /**
                 * The path is relative to `filesDir()`, for example
                 * `attachments/<messageId>/<attId>_<sanitized name>`. The attachment id prefix
                 * keeps two files with the same name apart.
                 */
                val rel = "attachments/$messageId/${attId}_${sanitizeFilename(att.filename)}"
                StagedAtt(
                    pending = att,
                    bytes = src.readBytes(),
                    attId = attId,
                    relPath = rel,
                )
            }
        val mimeAtts =
            stagedFiles.map { ta ->
                MimeAttachmentPart(
                    ta.pending.filename.ifBlank { sanitizeFilename(ta.pending.filename) },
                    ta.pending.mimeType ?: "application/octet-stream",
                    ta.bytes,
                )
            }
        // When no HTML is supplied, it is rendered from the plain text. The same `bodyHtml` is
        // used for both the MIME body and the stored column.
        val bodyHtml = htmlBody ?: MarkdownHtml.toHtml(bodyText)
        val rawBytes =
            buildMime(
                from,
                to,
                cc,
                bcc,
                subject,
                bodyText,
                bodyHtml,
                messageIdHeader,
                mimeAtts,
                effInReplyTo,
                effRefs,
                replyTo,
            )
        // The transaction block's last value, `outboxId`, becomes the return value. An exception
        // thrown inside it rolls back the database writes it made.
        val submissionId =
            db().transaction {
                // Repeat the in-flight check inside the transaction.
                draftMessageId?.let { draftId ->
                    rawQuery(
                        """
                        SELECT 1 FROM outbox WHERE draft_message_id=?
                          AND (state IN ('sending','sent') OR relay_queued=1 OR delivery_uncertain=1)
                        LIMIT 1
                        """.trimIndent(),
                        arrayOf(draftId),
                    ).use { c ->
                        require(!c.moveToFirst()) { "outbox_in_flight" }
                    }
                }
                val values = ContentValues()
                values.put("id", messageId)
                values.put("account_id", accountId)
                values.put("identity_id", identityId)
                values.put("folder", "outbox")
                values.put("thread_id", resolvedThreadId)
                values.put("message_id_header", messageIdHeader)
                values.put("in_reply_to", effInReplyTo)
                values.put("reply_to", replyTo)
                values.put("references_header", effRefs)
                values.put("from_addr", from)
                values.put("to_addrs", JSONArray(to).toString())
                // Empty cc and bcc lists are stored as null rather than as `[]`.
                values.put("cc_addrs", if (cc.isNotEmpty()) JSONArray(cc).toString() else null)
                values.put("bcc_addrs", if (bcc.isNotEmpty()) JSONArray(bcc).toString() else null)
                values.put("subject", subject)
                values.put("snippet", SnippetPreview.of(bodyText, subject = subject))
                values.put("body_text", bodyText)
                values.put("body_html", bodyHtml)
                values.put("raw_mime", rawBytes)
                // Outgoing mail is stored as already read.
                values.put("is_read", 1)
                values.put("has_attachments", if (mimeAtts.isNotEmpty()) 1 else 0)
                values.put("sha256_hex", sha256Hex(rawBytes))
                values.put("size_bytes", rawBytes.size.toLong())
                values.put("sort_at", now)
                values.put("created_at", now)
                values.put("updated_at", now)
                // Only a new message is inserted. A draft id updates the existing row, including
                // `created_at`.
                if (draftMessageId == null) {
                    db().insertOrThrow("messages", null, values)
                } else {
                    db().update("messages", values, "id=?", arrayOf(messageId))
                }
                // Each file is written to disk before its row is inserted, and `storage_path`
                // holds the same relative path so that readers can resolve it against
                // `filesDir()`.
                if (stagedFiles.isNotEmpty()) {
                    val dir = File(filesDir(), "attachments/$messageId")
                    if (!dir.exists()) dir.mkdirs()
                    for (ta in stagedFiles) {
                        File(filesDir(), ta.relPath).writeBytes(ta.bytes)
                        val attValues = ContentValues()
                        attValues.put("id", ta.attId)
                        attValues.put("message_id", messageId)
                        attValues.put("filename", ta.pending.filename)
                        attValues.put("mime_type", ta.pending.mimeType ?: "application/octet-stream")
                        attValues.put("size_bytes", ta.bytes.size.toLong())
                        attValues.put("storage_path", ta.relPath)
                        attValues.put("is_inline", 0)
                        attValues.put("sha256_hex", sha256Hex(ta.bytes))
                        attValues.put("created_at", now)
                        db().insertOrThrow("attachments", null, attValues)
                    }
                }
                // Any earlier job for this message is cancelled first, so a re-enqueued draft ends
                // up with a single live job.
                cancelOutboxForMessage(messageId, reason = "replaced by new enqueue")
                val outboxId = Ids.outbox()
                // Recipients are merged without duplicates: to `[a,b]` plus cc `[b]` gives
                // `[a,b]`. Bcc addresses are included here even though they travel only in the
                // envelope.
                val rcpt = (to + cc + bcc).distinct()
                val jobValues = ContentValues()
                jobValues.put("id", outboxId)
                jobValues.put("account_id", accountId)
                jobValues.put("identity_id", identityId)
                jobValues.put("draft_message_id", messageId)
                // A `pending` job with zero attempts and `next_attempt_at` set to now matches
                // `listPendingOutbox` right away.
                jobValues.put("state", "pending")
                jobValues.put("attempts", 0)
                jobValues.put("mail_from", from)
                jobValues.put("rcpt_to_json", JSONArray(rcpt).toString())
                jobValues.put("next_attempt_at", now)
                jobValues.put("created_at", now)
                jobValues.put("updated_at", now)
                db().insertOrThrow("outbox", null, jobValues)
                // A `queued_local` event is recorded for each envelope recipient under this job
                // id.
                recordDeliveryEvents(outboxId, accountId, rcpt, "queued_local")
                outboxId
            }
        return submissionId
    }

    /** Lists the attachment rows of a message, oldest first. */
    fun listAttachments(messageId: String): List<AttachmentRow> {
        val out = mutableListOf<AttachmentRow>()
        db().rawQuery(
            """
            SELECT id, message_id, filename, mime_type, size_bytes, storage_path,
                   content_id, is_inline, sha256_hex
            FROM attachments WHERE message_id=?
            ORDER BY created_at ASC
            """.trimIndent(),
            arrayOf(messageId),
        ).use { c ->
            while (c.moveToNext()) {
                // Only a stored value of 1 counts as inline, so any other value maps to false.
                out +=
                    AttachmentRow(
                        id = c.getString(0),
                        messageId = c.getString(1),
                        filename = c.getString(2),
                        mimeType = c.getString(3),
                        sizeBytes = c.getLong(4),
                        storagePath = c.getString(5),
                        contentId = c.getString(6),
                        isInline = c.getInt(7) == 1,
                        sha256Hex = c.getString(8),
                    )
            }
        }
        return out
    }

    fun listPendingOutbox(limit: Int = 20): List<OutboxJob> {
        // Reclaim jobs stuck in `sending` before listing the due ones.
        reclaimStuckSending()
        val now = TimeUtc.now()
        val out = mutableListOf<OutboxJob>()
        // Example: a `failed` job with 3 attempts and code 421 is listed once its
        // `next_attempt_at` has passed, while one with code 550, or with 8 attempts, is never
        // returned. Jobs that are relay-queued or of uncertain delivery are handled by
        // `listRelayTrackedOutbox` instead.
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE state IN ('pending','failed')
              AND attempts < 8
              AND delivery_uncertain = 0
              AND relay_queued = 0
              AND (last_smtp_code IS NULL OR last_smtp_code < 500)
              AND (next_attempt_at IS NULL OR next_attempt_at <= ?)
            ORDER BY created_at ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(now, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                // Both list queries select the same columns in the same order, so they can share
                // `outboxJobFromCursor`.
                out += outboxJobFromCursor(c)
            }
        }
        return out
    }

    /** Marks a job as accepted for queuing by the relay. */
    fun markOutboxQueuedRelay(jobId: String, draftMessageId: String?) {
        val now = TimeUtc.now()
        val values = ContentValues()
        // The state stays `pending`, but `relay_queued=1` drops the job out of `listPendingOutbox`
        // and puts it into `listRelayTrackedOutbox`.
        values.put("state", "pending")
        values.put("relay_queued", 1)
        values.put("delivery_uncertain", 0)
        values.put("last_smtp_code", 250)
        values.putNull("last_error")
        values.put("updated_at", now)
        // Clearing the retry time and error, together with code 250, records the relay's
        // acceptance as the latest outcome.
        values.putNull("next_attempt_at")
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * This lists relay-queued pending jobs together with local jobs whose delivery is uncertain,
     * oldest first, leaving out any that are already sent or cancelled.
     */
    fun listRelayTrackedOutbox(limit: Int = 50): List<OutboxJob> {
        val out = mutableListOf<OutboxJob>()
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE ((relay_queued=1 AND state='pending')
                   OR (relay_queued=0 AND delivery_uncertain=1))
              AND state NOT IN ('sent','cancelled')
            ORDER BY created_at ASC LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += outboxJobFromCursor(c)
            }
        }
        return out
    }

    /** Returns true when an event row was added for the newest recipient state transition. */
    fun recordRelayRecipientState(
        job: OutboxJob,
        recipientId: String,
        state: String,
        code: Int?,
        detail: String?,
    ): Boolean {
        val database = db()
        // The newest event for this recipient is found by highest rowid, which follows insertion
        // order even when `created_at` values are equal.
        val last =
            database.rawQuery(
                """
                SELECT state FROM mail_delivery_events
                WHERE account_id=? AND submission_id=? AND recipient_id=?
                ORDER BY rowid DESC LIMIT 1
                """.trimIndent(),
                arrayOf(job.accountId, job.id, recipientId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // Example: if the last event was `delivered` and `delivered` arrives again, no row is
        // added and false is returned. A change to `bounced` would add a row.
        if (last == state) return false
        val values = ContentValues()
        values.put("id", UUID.randomUUID().toString())
        values.put("account_id", job.accountId)
        values.put("submission_id", job.id)
        values.put("recipient_id", recipientId)
        values.put("state", state)
        if (code != null) {
            values.put("smtp_code", code)
        }
        if (!detail.isNullOrBlank()) {
            // A detail that is null or blank is omitted. Longer text is cut to its first 300
            // characters.
            values.put("detail", detail.take(300))
        }
        values.put("created_at", TimeUtc.now())
        database.insertOrThrow("mail_delivery_events", null, values)
        return true
    }

}
