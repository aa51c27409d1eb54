/*
 * Reads and writes mail data in a SQLite database through the AppDatabase helper. It covers raw
 * MIME lookup, per-account node status, storage totals, folder listing and search, folder moves,
 * thread resolution and draft saving. Message list queries are scoped by account, identity and
 * folder, and turn rows into MessageRow objects through messageFromCursor using one fixed column
 * order. Every folder move goes through moveToFolder, which reads the old folder first so that
 * leaving outbox can cancel pending sends. saveDraft relies on the identity and thread lookups to
 * complete a row before it inserts or updates it.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MarkdownHtml
import mail.shipbox.app.util.SnippetPreview
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray

class MailRepository(private val dbHelper: AppDatabase) {

    fun getRawMime(messageId: String): ByteArray? {
        // Returns null when no row has this id; otherwise it returns the raw_mime blob, which may
        // itself be null.
        db().rawQuery(
            "SELECT raw_mime FROM messages WHERE id=?",
            arrayOf(messageId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            return c.getBlob(0)
        }
    }

    fun getNodeStatus(accountId: String): NodeStatus? {
        db().rawQuery(
            """
            SELECT account_id, connected, mx_ready, session_id, last_error, last_heartbeat_at
            FROM node_status WHERE account_id=?
            """.trimIndent(),
            arrayOf(accountId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            // connected and mx_ready are stored as integers, and only the value 1 maps to true, so
            // any other non-zero value reads as false.
            return NodeStatus(
                c.getString(0),
                c.getInt(1) == 1,
                c.getInt(2) == 1,
                c.getString(3),
                c.getString(4),
                c.getString(5)
            )
        }
    }

    /** Soma de tamanho e contagem de mensagens de uma identidade. */
    fun storageEstimate(accountId: String, identityId: String): StorageEstimate {
        var totalBytes: Long
        var count: Int
        // COALESCE turns the sum into 0 instead of NULL when the identity has no messages. For
        // example, sizes 100 and 250 give (350, 2), and no rows give (0, 0).
        db().rawQuery(
            "SELECT COALESCE(SUM(size_bytes),0), COUNT(*) FROM messages WHERE account_id=? AND identity_id=?",
            arrayOf(accountId, identityId)
        ).use { c ->
            if (c.moveToFirst()) {
                totalBytes = c.getLong(0)
                count = c.getInt(1)
            } else {
                totalBytes = 0L
                count = 0
            }
        }
        return StorageEstimate(totalBytes, count)
    }

    /** Filtro «Não lidas»: apenas mensagens não lidas da pasta. */
    fun listMessagesUnreadOnly(
        accountId: String,
        identityId: String,
        folder: String = "inbox",
        limit: Int = 200
    ): List<MessageRow> {
        val out = mutableListOf<MessageRow>()
        // The column order must match what messageFromCursor reads by index, and the same list is
        // repeated in both searchMessages queries. The limit is bound as a string argument.
        db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND identity_id=? AND folder=? AND is_read=0
            ORDER BY sort_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(accountId, identityId, folder, limit.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(messageFromCursor(c))
        }
        return out
    }

    /** Busca na pasta atual; FTS5 quando disponível, senão LIKE. */
    fun searchMessages(
        accountId: String,
        identityId: String,
        query: String,
        folder: String = "inbox",
        limit: Int = 200
    ): List<MessageRow> {
        val q = query.trim()
        // A query that is empty or only whitespace returns the plain folder listing instead of
        // running a search.
        if (q.isEmpty()) return listMessages(accountId, identityId, folder, limit)
        val out = mutableListOf<MessageRow>()
        // The trimmed query goes straight to MATCH, so FTS syntax in it applies. A syntax error
        // throws, is swallowed, and leads to the LIKE search.
        if (dbHelper.isFtsAvailable) {
            try {
                db().rawQuery(
                    """
                    SELECT m.id, m.account_id, m.folder, m.thread_id, m.from_addr, m.to_addrs, m.subject, m.snippet,
                           m.body_text, m.body_html, m.is_read, m.is_starred, m.delivery_id, m.sha256_hex, m.size_bytes,
                           m.received_at, m.sent_at, m.sort_at, m.message_id_header, m.has_attachments,
                           m.in_reply_to, m.references_header, m.cc_addrs, m.identity_id
                    FROM messages_fts f
                    JOIN messages m ON m.id = f.message_id
                    WHERE m.account_id=? AND m.identity_id=? AND m.folder=? AND messages_fts MATCH ?
                    ORDER BY m.sort_at DESC
                    LIMIT ?
                    """.trimIndent(),
                    arrayOf(accountId, identityId, folder, q, limit.toString())
                ).use { c ->
                    while (c.moveToNext()) out.add(messageFromCursor(c))
                }
                // An empty FTS result also falls through to LIKE, so substrings that the FTS
                // tokenizer does not match can still be found.
                if (out.isNotEmpty()) return out
            } catch (_: Exception) {
                // fallback LIKE
            }
            // Clears any rows collected before an exception, so LIKE results are never mixed with
            // partial FTS results.
            out.clear()
        }
        // % and _ typed by the user are not escaped and act as LIKE wildcards. For example, "a_b"
        // also matches "axb".
        val like = "%$q%"
        db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND identity_id=? AND folder=? AND (
              subject LIKE ? OR snippet LIKE ? OR from_addr LIKE ? OR body_text LIKE ?
            )
            ORDER BY sort_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(accountId, identityId, folder, like, like, like, like, limit.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(messageFromCursor(c))
        }
        return out
    }

    fun moveToFolder(messageId: String, folder: String) {
        // The previous folder must be read before the update, because afterwards the row already
        // shows the new folder. If the message does not exist, this is null and the update changes
        // no rows.
        val previous = getMessage(messageId)?.folder
        db().update(
            "messages",
            ContentValues().apply {
                put("folder", folder)
                put("updated_at", TimeUtc.now())
            },
            "id=?",
            arrayOf(messageId)
        )
        // Sair de "outbox" cancela a outbox pendente dessa mensagem.
        if (previous == "outbox" && folder != "outbox") {
            // The cancel reason names the destination folder, for example "movido para trash".
            cancelOutboxForMessage(messageId, "movido para $folder")
        }
    }

    fun moveToTrash(messageId: String) {
        moveToFolder(messageId, "trash")
    }

    fun moveToArchive(messageId: String) {
        moveToFolder(messageId, "archive")
    }

    fun moveToSpam(messageId: String) {
        moveToFolder(messageId, "spam")
    }

    /**
     * Always sends the message to inbox, whatever folder it came from; restoreToInbox does the
     * same.
     */
    fun restoreFromTrash(messageId: String) {
        moveToFolder(messageId, "inbox")
    }

    fun restoreToInbox(messageId: String) {
        moveToFolder(messageId, "inbox")
    }

    /** Resolve thread_id por in_reply_to/references → thread já existente; senão gera uma nova. */
    fun resolveThreadId(
        accountId: String,
        identityId: String,
        inReplyTo: String?,
        references: String?
    ): String {
        // Order decides the result: In-Reply-To first, then References in header order, and the
        // first known id wins. Example: inReplyTo "<a>" is unknown and references is "<b> <c>"
        // with "<b>" stored, so the result is "<b>"'s thread.
        val candidates = mutableListOf<String>()
        inReplyTo?.takeIf { it.isNotBlank() }?.let { candidates += it.trim() }
        // Leading or trailing whitespace produces empty pieces when split, and the isNotBlank
        // check skips them.
        references?.split(Regex("\\s+"))?.forEach { ref ->
            if (ref.isNotBlank()) candidates += ref.trim()
        }
        for (mid in candidates) {
            findThreadByMessageIdHeader(accountId, identityId, mid)?.let { return it }
        }
        // Reached when there are no candidates or none matches a stored message, so a new thread
        // id is created.
        return Ids.thread()
    }

    fun findThreadByMessageIdHeader(
        accountId: String,
        identityId: String,
        messageIdHeader: String
    ): String? {
        // With LIMIT 1 and no ORDER BY, when several rows share the header, whichever one SQLite
        // returns first supplies the thread.
        db().rawQuery(
            """
            SELECT thread_id FROM messages
            WHERE account_id=? AND identity_id=? AND message_id_header=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, identityId, messageIdHeader)
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    // ── Rascunhos (Compose) ──────────────────────────────────────────────

    /**
     * Grava/atualiza um rascunho. A identidade vem do rascunho existente, do e-mail From
     * ou da identidade padrão da conta.
     * Passe [existingId] para atualizar um rascunho já aberto.
     */
    fun saveDraft(
        accountId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        cc: List<String> = emptyList(),
        bcc: List<String> = emptyList(),
        existingId: String? = null,
        threadId: String? = null,
        inReplyTo: String? = null,
        references: String? = null,
        htmlBody: String? = null,
        replyTo: String? = null
    ): String {
        val now = TimeUtc.now()
        val id = existingId ?: Ids.message()
        // If existingId is given but no such row exists, existing is null and a new draft is
        // inserted under that id.
        val existing = existingId?.let { getMessage(it) }
        // The identity is chosen in this order: the existing draft, then an identity whose email
        // matches from, then the account default. If none is found, it throws.
        val identityId = existing?.identityId
            ?: findIdentityByEmail(accountId, from)?.id
            ?: defaultIdentityId(accountId)
            ?: throw IllegalStateException("draft_identity_missing")
        val resolvedThread = threadId
            ?: existing?.threadId
            ?: resolveThreadId(accountId, identityId, inReplyTo, references)
        val values = ContentValues().apply {
            put("id", id)
            put("account_id", accountId)
            put("identity_id", identityId)
            put("folder", "drafts")
            put("thread_id", resolvedThread)
            // in_reply_to and references_header fall back to the stored values, but reply_to is
            // always overwritten, even with null.
            put("in_reply_to", inReplyTo ?: existing?.inReplyTo)
            put("references_header", references ?: existing?.referencesHeader)
            put("reply_to", replyTo)
            put("from_addr", from)
            put("to_addrs", JSONArray(to).toString())
            put("cc_addrs", if (cc.isNotEmpty()) JSONArray(cc).toString() else null)
            put("bcc_addrs", if (bcc.isNotEmpty()) JSONArray(bcc).toString() else null)
            put("subject", subject)
            put("snippet", SnippetPreview.of(bodyText, subject = subject))
            put("body_text", bodyText)
            // Sem HTML explícito, converte o texto Markdown para HTML.
            put("body_html", htmlBody ?: MarkdownHtml.toHtml(bodyText))
            put("is_read", 1)
            // Counts only the UTF-8 bytes of the body text, not the HTML or headers. For example,
            // "olá" counts as 4 bytes.
            put("size_bytes", bodyText.toByteArray().size.toLong())
            put("sort_at", now)
            put("updated_at", now)
        }
        if (existing == null) {
            values.put("created_at", now)
            // Set only on insert, so later saves keep the same header, and replies can find this
            // thread through findThreadByMessageIdHeader.
            values.put("message_id_header", "<$id@shipbox.local>")
            db().insertOrThrow("messages", null, values)
        } else {
            // An update leaves created_at and message_id_header as they were.
            db().update("messages", values, "id=?", arrayOf(id))
        }
        return id
    }

    /** Anexos de uma mensagem que existem em disco, como anexos pendentes. */
    fun attachmentsAsPending(messageId: String): List<PendingAttachment> =
        listAttachments(messageId).mapNotNull { a ->
            val file = attachmentFile(a.storagePath)
            // Attachments whose file is no longer on disk are dropped without notice. A null
            // filename falls back to "anexo".
            if (!file.isFile) null
            else PendingAttachment(a.filename ?: "anexo", a.mimeType, a.sizeBytes, file.absolutePath)
        }
}
