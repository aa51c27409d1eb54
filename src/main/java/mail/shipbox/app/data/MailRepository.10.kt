/*
 * Stores and moves mail drafts, outbox entries and assisted-generation audit rows in a SQLite
 * database, using ContentValues writes and raw queries. A reply draft is inserted into the drafts
 * folder. Its raw MIME is built and hashed on demand, and then the draft is moved to the outbox
 * together with a pending outbox row in one transaction. The agent_runs methods record a run from
 * pending through running to a terminal status. Later reads use those rows to tell whether a draft
 * came from a run, or whether a thread already had a successful automatic send.
 */
package mail.shipbox.app.data

import android.content.ContentValues

import java.time.Instant

import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MarkdownHtml
import mail.shipbox.app.util.SnippetPreview
import mail.shipbox.app.util.TimeUtc

import org.json.JSONArray

class MailRepository {

    fun createDraftReply(
        accountId: String,
        identityId: String?,
        threadId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        inReplyTo: String?,
    ): String {
        // One timestamp feeds sort_at, created_at and updated_at, so the three match exactly on a
        // new draft.
        val now = TimeUtc.now()
        val id = Ids.message()
        // The Message-ID is derived from the generated id, and ensureOutboundMime falls back to
        // the same form when this column is null.
        val msgIdHeader = "<$id@shipbox.local>"
        val v = ContentValues().apply {
            put("id", id)
            put("account_id", accountId)
            put("identity_id", identityId)
            put("folder", "drafts")
            put("thread_id", threadId)
            put("message_id_header", msgIdHeader)
            put("in_reply_to", inReplyTo)
            put("from_addr", from)
            // Recipients are stored as JSON array text, and enqueueDraftForAutomaticSend copies
            // this text unchanged into the outbox rcpt_to_json column.
            put("to_addrs", JSONArray(to).toString())
            put("subject", subject)
            put("snippet", SnippetPreview.of(bodyText, subject = subject))
            put("body_text", bodyText)
            put("body_html", MarkdownHtml.toHtml(bodyText))
            put("is_read", 1)
            // This is the UTF-8 byte length of the plain body (for example "olá" gives 4), and
            // ensureOutboundMime later replaces it with the size of the built MIME.
            put("size_bytes", bodyText.toByteArray(Charsets.UTF_8).size.toLong())
            put("sort_at", now)
            put("created_at", now)
            put("updated_at", now)
        }
        // insertOrThrow raises on a constraint failure, so the caller never receives an id for a
        // row that was not written.
        db().insertOrThrow("messages", null, v)
        return id
    }

    /**
     * Repeat calls are cheap because stored raw MIME is reused. A missing message returns silently
     * without writing anything.
     */
    fun ensureOutboundMime(messageId: String) {
        val existing = getRawMime(messageId)
        // A stored but empty byte array counts as absent, so the MIME is rebuilt in that case.
        if (existing != null && existing.isNotEmpty()) return
        val summary = getMessage(messageId) ?: return
        val to = Companion.parseAddressList(summary.toAddrs)
        val cc = Companion.parseAddressList(summary.ccAddrs)
        val msgIdHeader = summary.messageIdHeader ?: "<$messageId@shipbox.local>"
        val from = summary.fromAddr
        val subject = summary.subject ?: ""
        val text = summary.bodyText ?: ""
        val html = summary.bodyHtml
        // Collect the attachments whose files still exist on disk
        val attachments = listAttachments(messageId).mapNotNull { att ->
            val f = attachmentFile(att.storagePath)
            if (!f.isFile) return@mapNotNull null
            // When metadata is missing, the filename defaults to "anexo" and the type defaults to
            // application/octet-stream. The file bytes are read fully into memory.
            Companion.MimeAttachmentPart(
                filename = att.filename ?: "anexo",
                mimeType = att.mimeType ?: "application/octet-stream",
                bytes = f.readBytes(),
            )
        }
        // Bcc is always passed empty here. In-Reply-To and References come from the stored row, so
        // the reply keeps its thread headers.
        val raw = Companion.buildMime(
            from = from,
            to = to,
            cc = cc,
            bcc = emptyList(),
            subject = subject,
            bodyText = text,
            bodyHtml = html,
            messageIdHeader = msgIdHeader,
            attachments = attachments,
            inReplyTo = summary.inReplyTo,
            references = summary.referencesHeader,
        )
        val db = db()
        val v = ContentValues().apply {
            put("raw_mime", raw)
            // The hash and the size are both taken from the same raw bytes, so they always
            // describe the stored MIME and not the plain body.
            put("sha256_hex", Companion.sha256Hex(raw))
            put("size_bytes", raw.size.toLong())
            put("updated_at", TimeUtc.now())
        }
        db.update("messages", v, "id=?", arrayOf(messageId))
    }

    /** Move draft to outbox and queue it for automatic send. Returns outbox id. */
    fun enqueueDraftForAutomaticSend(draftMessageId: String): String {
        // Holds the envelope fields read before the transaction, so the outbox row can be built
        // after the folder move.
        data class DraftEnvelope(
            val accountId: String,
            val identityId: String?,
            val from: String,
            val recipientsJson: String,
        )

        // The draft is read first and must still be in drafts. Otherwise IllegalArgumentException
        // is thrown before anything is written.
        val draft = db().rawQuery(
            """
            SELECT account_id, identity_id, from_addr, to_addrs
            FROM messages
            WHERE id=? AND folder='drafts'
            """.trimIndent(),
            arrayOf(draftMessageId),
        ).use { c ->
            if (!c.moveToFirst()) throw IllegalArgumentException("draft_not_found")
            DraftEnvelope(
                accountId = c.getString(0),
                identityId = c.getString(1),
                from = c.getString(2),
                recipientsJson = c.getString(3),
            )
        }
        // The MIME is built before the transaction starts, while the message is still in drafts.
        ensureOutboundMime(draftMessageId)
        val now = TimeUtc.now()
        val outboxId = Ids.outbox()
        // The folder move and the outbox insert commit together. Any throw skips
        // setTransactionSuccessful, so endTransaction rolls both back.
        db().beginTransaction()
        try {
            val v = ContentValues().apply {
                put("folder", "outbox")
                put("updated_at", now)
            }
            val n = db().update(
                "messages",
                v,
                "id=? AND folder='drafts'",
                arrayOf(draftMessageId),
            )
            // The folder condition is checked again inside the transaction. If the draft left
            // drafts after the first read, n is 0 and nothing is committed.
            if (n != 1) throw IllegalStateException("draft_not_found")
            val ob = ContentValues().apply {
                put("id", outboxId)
                put("account_id", draft.accountId)
                put("identity_id", draft.identityId)
                put("draft_message_id", draftMessageId)
                put("state", "pending")
                put("attempts", 0)
                put("mail_from", draft.from)
                put("rcpt_to_json", draft.recipientsJson)
                // next_attempt_at is set to now with attempts at 0, so the entry is due at once.
                put("next_attempt_at", now)
                put("created_at", now)
                put("updated_at", now)
            }
            db().insertOrThrow("outbox", null, ob)
            db().setTransactionSuccessful()
        } finally {
            db().endTransaction()
        }
        return outboxId
    }

    /** Auditoria local de geração assistida. */
    fun insertAgentRunPending(
        runId: String,
        identityId: String,
        accountId: String,
        threadId: String?,
        mode: String = "draft",
        providerKind: String?,
        model: String?,
        promptTemplateVersion: String?,
        policySnapshotJson: String?,
    ) {
        val now = TimeUtc.now()
        // The mode is checked before any write, and only draft or auto is accepted.
        if (mode != "draft" && mode != "auto") {
            throw IllegalArgumentException("agent run mode must be draft|auto")
        }
        val v = ContentValues().apply {
            put("run_id", runId)
            put("identity_id", identityId)
            put("account_id", accountId)
            put("thread_id", threadId)
            put("mode", mode)
            put("status", "pending")
            put("provider_kind", providerKind)
            put("model", model)
            put("prompt_template_version", promptTemplateVersion)
            put("policy_snapshot_json", policySnapshotJson)
            put("started_at", now)
            put("created_at", now)
        }
        db().insertOrThrow("agent_runs", null, v)
    }

    /**
     * started_at is overwritten here, so it records when running began rather than when the
     * pending row was inserted.
     */
    fun markAgentRunRunning(runId: String) {
        val v = ContentValues().apply {
            put("status", "running")
            put("started_at", TimeUtc.now())
        }
        db().update("agent_runs", v, "run_id=?", arrayOf(runId))
    }

    fun completeAgentRun(
        runId: String,
        status: String,
        resultDraftId: String? = null,
        toolsInvokedJson: String? = null,
        payloadPreviewJson: String? = null,
        payloadSha256: String? = null,
        payloadTruncated: Boolean = false,
        errorCode: String? = null,
        errorMessage: String? = null,
        latencyMs: Int? = null,
        tokensIn: Int? = null,
        tokensOut: Int? = null,
        userConfirmedPreview: Boolean? = null,
    ) {
        // Only a terminal status is accepted, so pending or running cannot be set through this
        // method.
        val terminal = setOf("succeeded", "failed", "cancelled")
        if (status !in terminal) throw IllegalArgumentException("terminal status required")
        val now = TimeUtc.now()
        val v = ContentValues().apply {
            put("status", status)
            put("ended_at", now)
            put("result_draft_id", resultDraftId)
            put("tools_invoked_json", toolsInvokedJson)
            put("payload_preview_json", payloadPreviewJson)
            put("payload_sha256", payloadSha256)
            put("payload_truncated_flag", if (payloadTruncated) 1 else 0)
            put("error_code", errorCode)
            // The error message is cut to its first 500 characters, and null stays null.
            put("error_message", errorMessage?.take(500))
            // The metric columns are only written when a value is given. This keeps any existing
            // value, while the columns above are always written, so a null clears them.
            if (latencyMs != null) put("latency_ms", latencyMs)
            if (tokensIn != null) put("tokens_in", tokensIn)
            if (tokensOut != null) put("tokens_out", tokensOut)
            if (userConfirmedPreview != null) {
                put("user_confirmed_preview", if (userConfirmedPreview) 1 else 0)
            }
        }
        db().update("agent_runs", v, "run_id=?", arrayOf(runId))
    }

    /**
     * Returns null when no row matches runId.
     */
    fun getAgentRun(runId: String): AgentRun? =
        db().rawQuery(
            """
            SELECT run_id, identity_id, account_id, thread_id, mode, status, provider_kind, model,
                   result_draft_id, error_code, error_message, latency_ms, tools_invoked_json, created_at
            FROM agent_runs WHERE run_id=?
            """.trimIndent(),
            arrayOf(runId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            AgentRun(
                runId = c.getString(0),
                identityId = c.getString(1),
                accountId = c.getString(2),
                threadId = c.getString(3),
                mode = c.getString(4),
                status = c.getString(5),
                providerKind = c.getString(6),
                model = c.getString(7),
                resultDraftId = c.getString(8),
                errorCode = c.getString(9),
                errorMessage = c.getString(10),
                latencyMs = if (c.isNull(11)) null else c.getInt(11),
                toolsInvokedJson = c.getString(12),
                createdAt = c.getString(13),
            )
        }

    /**
     * Returns runs newest first by created_at. The limit is bound as a string argument, for
     * example "20".
     */
    fun listAgentRuns(identityId: String, limit: Int = 20): List<AgentRun> {
        val out = mutableListOf<AgentRun>()
        db().rawQuery(
            """
            SELECT run_id, identity_id, account_id, thread_id, mode, status, provider_kind, model,
                   result_draft_id, error_code, error_message, latency_ms, tools_invoked_json, created_at
            FROM agent_runs WHERE identity_id=?
            ORDER BY created_at DESC LIMIT ?
            """.trimIndent(),
            arrayOf(identityId, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += AgentRun(
                    runId = c.getString(0),
                    identityId = c.getString(1),
                    accountId = c.getString(2),
                    threadId = c.getString(3),
                    mode = c.getString(4),
                    status = c.getString(5),
                    providerKind = c.getString(6),
                    model = c.getString(7),
                    resultDraftId = c.getString(8),
                    errorCode = c.getString(9),
                    errorMessage = c.getString(10),
                    latencyMs = if (c.isNull(11)) null else c.getInt(11),
                    toolsInvokedJson = c.getString(12),
                    createdAt = c.getString(13),
                )
            }
        }
        return out
    }

    /** True if this Drafts message was produced by a local agent_runs row. */
    fun isAiDraft(draftMessageId: String): Boolean =
        db().rawQuery(
            """
            SELECT 1 FROM agent_runs
            WHERE result_draft_id=? LIMIT 1
            """.trimIndent(),
            arrayOf(draftMessageId),
        ).use { it.moveToFirst() }

    /** Descartar rascunho (em Rascunhos ou na caixa de saída): cancela o envio pendente e purga. */
    fun discardDraft(messageId: String): Boolean {
        // Returns false, without cancelling or deleting anything, when the message is missing or
        // is in a folder other than drafts or outbox.
        val s = getMessage(messageId) ?: return false
        if (s.folder != "drafts" && s.folder != "outbox") return false
        // The pending send is cancelled before the delete. The return value of the delete becomes
        // the result.
        cancelOutboxForMessage(messageId, "rascunho descartado")
        return deleteMessagePermanently(messageId)
    }

    /** Há envio automático bem-sucedido nesta thread nas últimas N horas? */
    fun hasRecentAutomaticRun(threadId: String, windowHours: Long = 24): Boolean {
        // With the default of 24 hours, the cutoff is 86400 seconds before now, as an ISO-8601
        // Instant string.
        val cutoff = Instant.now().minusSeconds(windowHours * 3600).toString()
        // Only successful auto runs whose tools JSON contains the substring queue_send count.
        // ifnull makes a NULL column yield 0 from instr, and created_at is compared with the
        // cutoff as text.
        return db().rawQuery(
            """
            SELECT 1 FROM agent_runs
            WHERE thread_id=? AND status='succeeded' AND mode='auto'
              AND instr(ifnull(tools_invoked_json,''), 'queue_send') > 0
              AND created_at>=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(threadId, cutoff),
        ).use { it.moveToFirst() }
    }
}
