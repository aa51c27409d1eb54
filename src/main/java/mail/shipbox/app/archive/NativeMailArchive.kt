/*
 * Serves mail requests from the device's local database. `request` resolves the sender address to
 * an identity, turns any message reference into a local id, and routes each operation to a
 * handler. The handlers cover listing, reading, organizing, saving drafts, reading chunks and
 * deleting, with outbox and settings work passed to other classes. Every message read goes through
 * `scoped`, which rejects rows from another account or identity. Labels live in a side table,
 * except that "starred" always mirrors `messages.is_starred`. Draft mutations are recorded in the
 * separate `state` database so that replays return the stored result.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MessageRow
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.data.isRelayAccepted
import mail.shipbox.app.util.AccessToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * `state` holds the mutation records and preferences, while `db` is the app database holding
 * messages, attachments, outbox rows and labels.
 */
class NativeMailArchive(private val context: Context, private val state: SQLiteDatabase) {
    private val mail = MailRepository(context)
    private val db = AppDatabase.get(context).writableDatabase

    init {
        // Runs on every construction, and IF NOT EXISTS makes that repeatable. Each message has at
        // most one row, which stores its whole label list as JSON array text.
        db.execSQL("CREATE TABLE IF NOT EXISTS web_mail_labels(message TEXT PRIMARY KEY REFERENCES messages(id) ON DELETE CASCADE,labels TEXT NOT NULL DEFAULT '[]')")
    }

    // The "starred" label mirrors the is_starred column rather than the stored label list.
    private fun labels(message: String): JSONArray {
        // Any stored "starred" entry is dropped and the set removes duplicates. For example,
        // stored ["work","starred","work"] with is_starred=0 yields ["work"].
        val actual = db.rawQuery("SELECT labels FROM web_mail_labels WHERE message=?", arrayOf(message)).use {
            if (it.moveToFirst()) JSONArray(it.getString(0)) else JSONArray()
        }.let { a -> List(a.length()) { a.getString(it) } }.filterNot { it == "starred" }.toMutableSet()
        db.rawQuery("SELECT is_starred FROM messages WHERE id=?", arrayOf(message)).use {
            if (it.moveToFirst() && it.getInt(0) == 1) actual += "starred"
        }
        return JSONArray(actual.toList())
    }

    /**
     * An account qualifies when it passes `isRelayAccepted` and either its `relayUserId` or the
     * `sub` of its stored token (parsed without verification) equals the given id. If any
     * account's token cannot be renewed, the whole call fails. At most 100 mailboxes are listed,
     * and names are cut to 80 characters, falling back to the address.
     */
    fun inventories(legacyUserId: String) = mail.listAccounts().filter { account ->
        account.isRelayAccepted() && (
            account.relayUserId == legacyUserId ||
                mail.getAccessToken(account.id)?.let { AccessToken.parseUnverified(it).sub } == legacyUserId
        )
    }.map { account ->
        val token = SessionBootstrap.submissionTokenForAccount(context, mail, account.id)
            ?: error("Não foi possível renovar o acesso de ${account.domain}.")
        val identities = mail.listIdentities(account.id)
        JSONObject()
            .put("access_token", token)
            .put("domains", JSONArray().put(account.domain.lowercase()))
            .put("mailboxes", JSONArray(identities.take(100).map { identity ->
                JSONObject()
                    .put("address", identity.email.lowercase())
                    .put("name", (identity.displayName ?: identity.email).take(80))
            }))
    }

    /**
     * This is the first step of every request, and an unknown address throws
     * NoSuchElementException.
     */
    private fun identity(address: String) = mail.findIdentityByEmailAny(address) ?: throw NoSuchElementException()
    /**
     * A missing message and one owned by another account or identity both throw the same
     * exception, so callers cannot tell them apart.
     */
    private fun scoped(identity: IdentityRow, id: String) =
        mail.getMessage(id)?.takeIf { it.accountId == identity.accountId && it.identityId == identity.id }
            ?: throw NoSuchElementException()

    /**
     * Produces lowercase hex of SHA-256 over the UTF-8 bytes, which is always 64 characters. Draft
     * results use it for `sha256` and it also serves as the idempotency payload digest.
     */
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * `sortAt` must be an ISO-8601 instant, otherwise `Instant.parse` throws.
     */
    private fun epoch(row: MessageRow) = Instant.parse(row.sortAt).epochSecond

    /**
     * The stored folder "drafts" is reported as "draft" in both `kind` and `folder`, and every
     * other folder name passes through unchanged.
     */
    private fun summary(row: MessageRow) = JSONObject()
        .put("id", row.id).put("subject", row.subject.orEmpty()).put("from", row.fromAddr)
        .put("snippet", row.snippet.orEmpty()).put("received_at", epoch(row)).put("read", row.isRead)
        .put("labels", labels(row.id)).put("kind", if (row.folder == "drafts") "draft" else row.folder)
        .put("folder", if (row.folder == "drafts") "draft" else row.folder)

    private fun list(identity: IdentityRow, args: JSONObject): JSONObject {
        // Accepts the public alias "draft" for the stored folder name.
        val folder = args.optString("folder", "inbox").let { if (it == "draft") "drafts" else it }
        require(folder in listOf("inbox", "sent", "archive", "trash", "drafts", "outbox", "spam", "all"))
        val limit = args.optInt("limit", 40)
        require(limit in 1..100)
        val query = if (args.isNull("q")) "" else args.getString("q")
        require(query.length <= 200)
        // Paging cursor has the form "<epoch seconds>:<message id>".
        val cursor = if (args.isNull("cursor")) "" else args.getString("cursor")
        // A cursor "1700000000:msg_a" gives `before`=1700000000 and `beforeId`="msg_a". With no
        // cursor, `before` is Long.MAX_VALUE, so the strictly-less branch admits every row and
        // `beforeId` plays no part. A non-numeric prefix throws NumberFormatException.
        val before = cursor.takeIf { it.isNotEmpty() }?.substringBefore(':')?.toLong() ?: Long.MAX_VALUE
        val beforeId = cursor.takeIf { it.isNotEmpty() }?.substringAfter(':') ?: "~"
        // The empty string turns the read filter off, and otherwise it becomes "1" or "0" to match
        // `is_read`.
        val read = if (args.isNull("read")) "" else if (args.getBoolean("read")) "1" else "0"
        val label = if (args.isNull("label")) "" else args.optString("label")
        // The folder "all" means every folder except trash and spam. Rows are ordered by epoch and
        // then id, both descending, which matches the cursor comparison, so pages neither overlap
        // nor skip ties. The text search is a case-insensitive substring match on subject or
        // sender. Labels other than "starred" match their JSON-quoted form inside the stored
        // array, so "work" does not match "homework". The query fetches `limit`+1 rows to detect a
        // further page.
        val ids = db.rawQuery(
            """SELECT id FROM messages WHERE account_id=? AND identity_id=? AND ((?='all' AND folder NOT IN ('trash','spam')) OR folder=?) AND (CAST(strftime('%s',sort_at) AS INTEGER)<? OR (CAST(strftime('%s',sort_at) AS INTEGER)=? AND id<?)) AND (?='' OR instr(lower(COALESCE(subject,'')),lower(?))>0 OR instr(lower(from_addr),lower(?))>0) AND (?='' OR is_read=?) AND (?='' OR (?='starred' AND is_starred=1) OR (?!='starred' AND EXISTS(SELECT 1 FROM web_mail_labels l WHERE l.message=messages.id AND instr(l.labels,?)>0))) ORDER BY CAST(strftime('%s',sort_at) AS INTEGER) DESC,id DESC LIMIT ?""",
            arrayOf(identity.accountId, identity.id, folder, folder, before.toString(), before.toString(), beforeId, query, query, query, read, read, label, label, label, JSONObject.quote(label), (limit + 1).toString()),
        ).use { val out = mutableListOf<String>(); while (it.moveToNext()) out += it.getString(0); out }
        // Each row is reloaded through `scoped`, so any row that changed ownership since the query
        // throws.
        val rows = ids.take(limit).map { scoped(identity, it) }
        // With `limit` 40 and 41 ids, the cursor is built from the 40th returned row, and the 41st
        // starts the next page.
        val next = if (ids.size > limit) rows.last().let { "${epoch(it)}:${it.id}" } else null
        return JSONObject().put("data", JSONArray(rows.map(::summary))).put("next_cursor", next ?: JSONObject.NULL).put("archive", "user_device")
    }

    private fun draftBody(row: MessageRow) = NativeDraftSnapshot.body(db, mail, row)

    private fun get(identity: IdentityRow, id: String): JSONObject {
        val row = scoped(identity, id)
        // The `sha256` is computed on a fresh snapshot, before `id`, `kind` and `folder` are
        // added. That makes it the same value `draft` compares against `expected_sha256`. Draft
        // attachments are not capped and keep null filename and type.
        if (row.folder == "drafts") return draftBody(row).put("id", id).put("kind", "draft").put("folder", "draft")
            .put("sha256", digest(draftBody(row).toString()))
            .put("attachments", JSONArray(mail.listAttachments(id).map { JSONObject().put("id", it.id).put("filename", it.filename).put("size_bytes", it.sizeBytes).put("content_type", it.mimeType) }))
        // Messages that are not drafts list at most 200 attachments, with defaults filled in for a
        // missing filename or content type.
        val attachments = mail.listAttachments(id).take(200).map {
            JSONObject().put("id", it.id).put("filename", it.filename ?: "Anexo").put("content_type", it.mimeType ?: "application/octet-stream").put("size_bytes", it.sizeBytes)
        }
        val delivery = mail.getOutboxJobForMessage(id)
        // Each body is cut to 100,000 characters, and `content_truncated` reports whether either
        // body exceeded that. `to` and `cc` are parsed from stored JSON array text, and a blank cc
        // becomes an empty array.
        return summary(row)
            .put("delivery_state", delivery?.state ?: JSONObject.NULL)
            .put("delivery_detail", delivery?.lastError ?: JSONObject.NULL)
            .put("to", JSONArray(row.toAddrs))
            .put("cc", if (row.ccAddrs.isNullOrBlank()) JSONArray() else JSONArray(row.ccAddrs))
            .put("text", row.bodyText.orEmpty().take(100_000))
            .put("html", row.bodyHtml?.take(100_000) ?: JSONObject.NULL)
            .put("content_truncated", (row.bodyText?.length ?: 0) > 100_000 || (row.bodyHtml?.length ?: 0) > 100_000)
            .put("attachments", JSONArray(attachments))
            .put("message_id_header", row.messageIdHeader)
            .put("in_reply_to", row.inReplyTo)
            .put("references", row.referencesHeader)
            .put("reply_to", db.rawQuery("SELECT reply_to FROM messages WHERE id=?", arrayOf(id)).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else JSONObject.NULL })
            .put("raw_available", mail.getRawMime(id) != null)
    }

    private fun organize(identity: IdentityRow, args: JSONObject): JSONObject {
        // Ownership is checked before anything is changed.
        val id = args.getString("message_id").also { scoped(identity, it) }
        if (!args.isNull("labels")) {
            val labels = args.getJSONArray("labels")
            // A label list may hold up to 20 labels, each 1 to 80 characters long.
            require(labels.length() <= 20 && List(labels.length()) { labels.getString(it) }.all { it.length in 1..80 })
            // The whole list is replaced. `is_starred` is then set from whether the list contains
            // "starred", so sending a list without it unstars the message.
            db.insertWithOnConflict("web_mail_labels", null, ContentValues().apply {
                put("message", id); put("labels", labels.toString())
            }, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE)
            db.update("messages", ContentValues().apply { put("is_starred", if (List(labels.length()) { labels.getString(it) }.contains("starred")) 1 else 0) }, "id=?", arrayOf(id))
        }
        // Drafts and outbox are not allowed as move targets. The label, folder and read changes
        // are independent, and an absent or null key leaves that field as it is.
        if (!args.isNull("folder")) { val folder = args.getString("folder"); require(folder in listOf("inbox", "sent", "archive", "trash", "spam")); mail.moveToFolder(id, folder) }
        if (!args.isNull("read")) mail.markRead(id, args.getBoolean("read"))
        return JSONObject().put("id", id).put("ok", true)
    }

    // Idempotent by (resource, operation): a replay with the same payload digest returns the stored result.
    private fun draft(identity: IdentityRow, resource: String, args: JSONObject, update: Boolean): JSONObject {
        // The mode is part of the key, so a create and an update with the same `idempotency_key`
        // are recorded separately.
        val operation = (if (update) "native-update:" else "native-create:") + args.getString("idempotency_key")
        val digest = digest(args.toString())
        // A stored record with a different payload digest throws ArchiveConflict, while a matching
        // one returns the stored result marked as a duplicate.
        state.rawQuery("SELECT digest,result FROM mutations WHERE resource=? AND operation=?", arrayOf(resource, operation)).use { if (it.moveToFirst()) { if (it.getString(0) != digest) throw ArchiveConflict(); return JSONObject(it.getString(1)).put("duplicate", true) } }
        // The id for a create is derived from resource and operation, "msg_" plus 48 hex
        // characters. A retried create therefore targets the same message even if the earlier
        // attempt saved it without recording the mutation.
        val id = if (update) args.getString("message_id") else "msg_${digest(resource + ":" + operation).take(48)}"
        val message = args.getJSONObject("message")
        // Holds only the public fields, normalized as snapshots store them: a missing cc becomes
        // [] and a null text becomes "".
        val publicPayload = JSONObject().put("to", message.getJSONArray("to")).put("cc", message.optJSONArray("cc") ?: JSONArray()).put("subject", message.getString("subject")).put("text", if (message.isNull("text")) "" else message.getString("text"))
        // An existing target must belong to the identity and still be a draft. An update must
        // present the digest of its current snapshot. A create that finds the message already
        // present only proceeds if to, cc, subject and text compare equal as strings. With no
        // existing message, an update fails the require.
        mail.getMessage(id)?.let { existing ->
            scoped(identity, id)
            require(existing.folder == "drafts")
            val currentDigest = digest(draftBody(existing).toString())
            if (update && currentDigest != args.getString("expected_sha256")) throw ArchiveConflict()
            if (!update) {
                val current = draftBody(existing)
                if (!listOf("to", "cc", "subject", "text").all { current.opt(it)?.toString() == publicPayload.opt(it)?.toString() }) throw ArchiveConflict()
            }
        } ?: require(!update)
        // Scheduling is rejected, and html may be at most 1,048,576 characters.
        require(message.isNull("scheduled_at"))
        require(message.isNull("html") || message.getString("html").length <= 1_048_576) { "Mensagem formatada acima do limite." }
        fun save() {
            mail.saveDraft(identity.accountId, identity.email, message.address("to"), message.getString("subject"), if (message.isNull("text")) "" else message.getString("text"), message.address("cc"), message.address("bcc"), id, inReplyTo = if (message.isNull("in_reply_to")) null else message.optString("in_reply_to"), htmlBody = if (message.isNull("html")) null else message.optString("html"), replyTo = if (message.isNull("reply_to")) null else message.optString("reply_to"))
        }
        // When attachments are present, the save runs inside the callback of
        // `WebMailAttachments.saveDraft`.
        if (message.has("attachments")) WebMailAttachments(context).saveDraft(id, message.getJSONArray("attachments")) { save() } else save()
        // The result's digest is taken from the saved snapshot. The mutation is recorded only
        // after the save, and `insertOrThrow` throws if a row for the same key already exists.
        val result = JSONObject().put("id", id).put("sha256", digest(draftBody(scoped(identity, id)).toString())).put("duplicate", false)
        state.insertOrThrow("mutations", null, ContentValues().apply { put("resource", resource); put("operation", operation); put("digest", digest); put("result", result.toString()) })
        return result
    }

    /**
     * A missing or non-array key yields an empty list.
     */
    private fun JSONObject.address(key: String) = optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()

    /**
     * `offset` must lie in 0..size and `limit` in 1..65,536. For example, size 100,000 with offset
     * 65,536 and the default limit gives end 100,000 and `complete` true. An offset equal to the
     * size returns empty content marked complete.
     */
    private fun chunk(bytes: ByteArray, args: JSONObject): JSONObject {
        val offset = args.optLong("offset", 0L)
        val limit = args.optInt("limit", 65_536)
        require(offset in 0..bytes.size.toLong() && limit in 1..65_536)
        val end = (offset + limit).coerceAtMost(bytes.size.toLong()).toInt()
        return JSONObject()
            .put("content_base64", Base64.encodeToString(bytes.copyOfRange(offset.toInt(), end), Base64.NO_WRAP))
            .put("offset", offset)
            .put("next_offset", end)
            .put("size_bytes", bytes.size)
            .put("complete", end == bytes.size)
    }

    /**
     * Synchronized on the instance, so requests through one archive run one at a time.
     */
    @Synchronized
    fun request(resource: String, address: String, operation: String, args: JSONObject): JSONObject {
        val identity = identity(address)
        // Deletion is handled before id normalization and accepts either a local id or a delivery
        // id. The lambda runs the checks, removes the rows and returns the attachment files for
        // `ArchiveTrash` to handle.
        if (operation == "messages.delete") {
            return ArchiveTrash(db, context.filesDir).delete(resource, args) {
                val id = args.getString("message_id")
                val row = mail.getMessage(id) ?: mail.findByDeliveryId(identity.accountId, id) ?: throw NoSuchElementException()
                if (row.accountId != identity.accountId || row.identityId != identity.id) throw NoSuchElementException()
                require(row.folder == "trash") { "Mova a mensagem para a lixeira antes de excluir." }
                // Every outbox row for the message must be sent, failed or dead-lettered, not
                // queued at the relay, and not marked uncertain.
                db.rawQuery(
                    "SELECT state,relay_queued,delivery_uncertain FROM outbox WHERE draft_message_id=?",
                    arrayOf(row.id),
                ).use { cursor ->
                    while (cursor.moveToNext()) require(
                        cursor.getString(0) in listOf("sent", "failed", "dead_letter") &&
                            cursor.getInt(1) == 0 &&
                            cursor.getInt(2) == 0,
                    ) { "Aguarde a conclusão ou revisão do envio antes de excluir." }
                }
                // Attachment files are resolved before the rows are deleted. The check requires
                // exactly one message row to be removed.
                val files = mail.listAttachments(row.id).map { mail.attachmentFile(it.storagePath) }
                db.delete("outbox", "draft_message_id=?", arrayOf(row.id))
                check(db.delete("messages", "id=?", arrayOf(row.id)) == 1)
                files
            }
        }
        // Accepts either a local message id or a delivery id and normalizes it to the local id.
        if (args.has("message_id")) {
            val reference = args.getString("message_id")
            val replacement = mail.getMessage(reference)
                ?: mail.findByDeliveryId(identity.accountId, reference)
            if (replacement == null || replacement.accountId != identity.accountId ||
                replacement.identityId != identity.id
            ) throw NoSuchElementException()
            args.put("message_id", replacement.id)
        }
        // An unknown operation throws IllegalStateException.
        return when (operation) {
            "settings.read" -> ArchiveMailPreferences(state).read(resource)
            "messages.list" -> list(identity, args)
            "messages.get" -> get(identity, args.getString("message_id"))
            "raw.read" -> scoped(identity, args.getString("message_id")).let { row ->
                val bytes = mail.getRawMime(row.id) ?: throw NoSuchElementException()
                chunk(bytes, args)
            }
            "attachments.read" -> {
                val id = args.getString("attachment_id")
                // The attachment is traced to its message so that ownership can be checked with
                // `scoped`. `first` throws NoSuchElementException if the listing lacks the id.
                val message = db.rawQuery("SELECT message_id FROM attachments WHERE id=?", arrayOf(id)).use {
                    if (!it.moveToFirst()) throw NoSuchElementException()
                    it.getString(0)
                }
                scoped(identity, message)
                val attachment = mail.listAttachments(message).first { it.id == id }
                val file = mail.attachmentFile(attachment.storagePath)
                // Files over 32 MiB are rejected before the whole file is read into memory.
                require(file.length() <= 32L * 1024L * 1024L)
                chunk(file.readBytes(), args)
                    .put("filename", attachment.filename)
                    .put("content_type", attachment.mimeType)
            }
            "messages.conversation" -> {
                val anchor = scoped(identity, args.getString("message_id"))
                // Returns up to 100 messages of the anchor's thread, limited to the same account
                // and identity.
                val rows = mail.listThreadMessages(identity.accountId, identity.id, anchor.threadId, 100)
                JSONObject()
                    .put("data", JSONArray(rows.map(::summary)))
                    .put("anchor_id", anchor.id)
                    .put("archive", "user_device")
            }
            "messages.organize" -> organize(identity, args)
            "sent.record" -> NativeWebOutbox(context, state).record(identity, resource, args)
            "settings.update" -> ArchiveMailPreferences(state).update(resource, args)
            "drafts.create" -> draft(identity, resource, args, update = false)
            "drafts.update" -> draft(identity, resource, args, update = true)
            "outbox.enqueue" -> NativeWebOutbox(context, state).enqueue(identity, resource, args)
            else -> error("Operação não suportada.")
        }
    }
}
