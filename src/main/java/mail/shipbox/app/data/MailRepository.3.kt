/*
 * Stores inbound mail, delivery lookups, the account's access token and node connection status in
 * the database returned by db(), and writes attachment bytes under filesDir(). storeInbound checks
 * the recipient identity and the content hash before any write. It returns early when a delivery
 * ID is already stored; otherwise it parses the MIME and inserts one messages row, then one file
 * and one attachments row for each kept attachment. Both paths try to match the message to an
 * earlier send as a late bounce. storeAccessToken and updateNodeStatus each keep one row per
 * account.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import android.util.Log
import java.io.File
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MimeParse
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray

/**
 * Holds no state of its own: every method goes to db() or filesDir() on each call.
 */
class MailRepository {
    fun storeInbound(
        accountId: String,
        identityId: String,
        deliveryId: String,
        mailFrom: String,
        rcptTo: List<String>,
        rawMime: ByteArray,
        serverSha256: String,
        receivedAt: String?,
    ): InboundStoreResult {
        // All three checks throw before anything is written: the identity must exist, must belong
        // to accountId, and its address must be one of the envelope recipients.
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("recipient identity not found")
        require(identity.accountId == accountId) { "recipient identity belongs to another account" }
        val normalizedRcpt = rcptTo.map { it.trim().removePrefix("<").removeSuffix(">").lowercase() }
        val identityEmail = identity.email.trim().removePrefix("<").removeSuffix(">").lowercase()
        require(identityEmail in normalizedRcpt) { "recipient identity does not match the envelope recipient" }

        // The hash is taken over the exact received bytes and compared case-insensitively, so a
        // digest in upper-case hex still matches.
        val sha = sha256Hex(rawMime)
        require(sha.equals(serverSha256, ignoreCase = true)) {
            "sha256 mismatch local=$sha server=$serverSha256"
        }
        // A delivery ID already stored for this account counts as a redelivery. With the same
        // identity and the same hash, it returns the existing row's id with the duplicate flag
        // true and inserts nothing; any other combination throws.
        findByDeliveryId(accountId, deliveryId)?.let {
            require(it.identityId == identityId) { "delivery ID already belongs to another mailbox identity" }
            require(it.sha256Hex.equals(sha, ignoreCase = true)) { "delivery ID reused with different content" }
            // Bounce matching is best effort: a parse or record failure is logged and gives null
            // instead of failing the call.
            val lateBounce = runCatching {
                MimeParse.parseFailureReport(rawMime)?.let { report -> recordLateBounce(accountId, report) }
            }.onFailure { e -> Log.w("ShipBox.MailRepository", "late bounce correlation skipped", e) }.getOrNull()
            return InboundStoreResult(it.id, sha, true, lateBounce)
        }

        val parsed = MimeParse.parse(rawMime)
        // Attachments larger than 10 MiB are not stored.
        val attachments = parsed.attachments.filter { it.bytes.size <= 10 * 1024 * 1024 }
        // One timestamp is used for created_at, updated_at and the attachment rows, and as the
        // fallback for received_at and sort_at when receivedAt is null.
        val now = TimeUtc.now()
        val messageId = Ids.message()
        // The thread is resolved from the parsed In-Reply-To and References before the insert,
        // within this account and identity.
        val threadId = resolveThreadId(accountId, identityId, parsed.inReplyTo, parsed.references)
        db().insertOrThrow(
            "messages",
            null,
            ContentValues().apply {
                put("id", messageId)
                put("account_id", accountId)
                put("identity_id", identityId)
                put("folder", "inbox")
                put("thread_id", threadId)
                put("message_id_header", parsed.messageId)
                put("in_reply_to", parsed.inReplyTo)
                put("references_header", parsed.references)
                put("reply_to", parsed.replyTo)
                // Header values come before envelope values: an empty From falls back to mailFrom,
                // and an empty To list falls back to the rcptTo entries as given, not normalized.
                put("from_addr", parsed.from.ifBlank { mailFrom })
                put("to_addrs", JSONArray(parsed.to.ifEmpty { rcptTo }).toString())
                put("cc_addrs", if (parsed.cc.isEmpty()) null else JSONArray(parsed.cc).toString())
                put("subject", parsed.subject)
                put("snippet", parsed.snippet)
                put("body_text", parsed.bodyText)
                put("body_html", parsed.bodyHtml)
                put("raw_mime", rawMime)
                put("is_read", 0)
                // Counts only attachments that passed the size filter, so a message whose only
                // attachment was too large is stored with 0.
                put("has_attachments", if (attachments.isEmpty()) 0 else 1)
                put("delivery_id", deliveryId)
                put("sha256_hex", sha)
                put("size_bytes", rawMime.size.toLong())
                put("received_at", receivedAt ?: now)
                put("sort_at", receivedAt ?: now)
                put("created_at", now)
                put("updated_at", now)
            },
        )

        // The message row already exists when this loop runs. An exception from the file write or
        // the insert is logged, and only that attachment is skipped.
        attachments.forEach { attachment ->
            try {
                val attachmentId = Ids.attachment()
                val safeName = sanitizeFilename(attachment.filename)
                // The path is relative to filesDir() and starts with the attachment id, so two
                // attachments with the same sanitized name in one message get different files.
                val relativePath = "attachments/$messageId/${attachmentId}_$safeName"
                File(filesDir(), relativePath).apply {
                    parentFile?.mkdirs()
                    writeBytes(attachment.bytes)
                }
                db().insertOrThrow(
                    "attachments",
                    null,
                    ContentValues().apply {
                        put("id", attachmentId)
                        put("message_id", messageId)
                        // The column keeps the original filename; only the path on disk uses the
                        // sanitized form.
                        put("filename", attachment.filename)
                        put("mime_type", attachment.mimeType)
                        put("size_bytes", attachment.bytes.size.toLong())
                        put("storage_path", relativePath)
                        put("content_id", attachment.contentId)
                        put("is_inline", if (attachment.isInline) 1 else 0)
                        put("sha256_hex", sha256Hex(attachment.bytes))
                        put("created_at", now)
                    },
                )
            } catch (e: Exception) {
                Log.w("ShipBox.MailRepository", "inbound attachment skipped", e)
            }
        }
        // The same best-effort bounce step runs after a new store, and the result carries the new
        // message id with the duplicate flag false.
        val lateBounce = runCatching {
            MimeParse.parseFailureReport(rawMime)?.let { recordLateBounce(accountId, it) }
        }.onFailure { Log.w("ShipBox.MailRepository", "late bounce correlation skipped", it) }.getOrNull()
        return InboundStoreResult(messageId, sha, false, lateBounce)
    }

    /**
     * Matches on account, trimmed Message-ID header, exact from_addr and byte size, and returns
     * the first hit. A blank header returns null without a query.
     */
    fun findDuplicateInbound(accountId: String, messageIdHeader: String, fromAddr: String, sizeBytes: Long): MessageRow? {
        val messageId = messageIdHeader.trim()
        if (messageId.isBlank()) return null
        return db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND message_id_header=? AND from_addr=? AND size_bytes=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, messageId, fromAddr, sizeBytes.toString()),
        ).use { if (!it.moveToFirst()) null else messageFromCursor(it) }
    }

    /**
     * Returns the first row for this account and delivery ID, or null; storeInbound uses it to
     * detect a redelivery.
     */
    fun findByDeliveryId(accountId: String, deliveryId: String): MessageRow? {
        return db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages WHERE account_id=? AND delivery_id=? LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, deliveryId),
        ).use { if (!it.moveToFirst()) null else messageFromCursor(it) }
    }

    fun storeAccessToken(accountId: String, token: String, expiresAt: String = "2099-01-01T00:00:00.000Z") {
        // The token is encrypted by DeviceCrypto before it is stored, and it is saved with a fixed
        // set of mail scopes.
        val values = ContentValues().apply {
            put("id", Ids.token())
            put("account_id", accountId)
            put("kind", "access")
            put("token_ciphertext", DeviceCrypto.encrypt(token))
            put("scopes_json", "[\"mail:presence\",\"mail:receive\",\"mail:submit\"]")
            put("expires_at", expiresAt)
            put("created_at", TimeUtc.now())
        }
        // Only one access token is kept per account.
        db().delete("session_tokens", "account_id=? AND kind=?", arrayOf(accountId, "access"))
        db().insertOrThrow("session_tokens", null, values)
    }

    /**
     * last_error is always written, so passing null clears an earlier error. A null sessionId
     * leaves the stored session id unchanged on update. Each call sets only one of
     * last_connected_at and last_disconnected_at, and the other keeps its earlier value.
     */
    fun updateNodeStatus(
        accountId: String,
        connected: Boolean,
        mxReady: Boolean,
        sessionId: String? = null,
        lastError: String? = null,
        heartbeat: Boolean = false,
    ) {
        val now = TimeUtc.now()
        val values = ContentValues().apply {
            put("account_id", accountId)
            put("connected", if (connected) 1 else 0)
            put("mx_ready", if (mxReady) 1 else 0)
            sessionId?.let { put("session_id", it) }
            put("last_error", lastError)
            put("protocol_v", 1)
            put("updated_at", now)
            if (connected) put("last_connected_at", now)
            if (!connected) put("last_disconnected_at", now)
            if (heartbeat) put("last_heartbeat_at", now)
        }
        // Insert the row when no existing status row was updated.
        if (db().update("node_status", values, "account_id=?", arrayOf(accountId)) == 0) {
            // The insert uses the same values, so a first row written with a null sessionId has no
            // session_id.
            db().insert("node_status", null, values)
        }
    }
}
