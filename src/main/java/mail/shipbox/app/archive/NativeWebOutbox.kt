/*
 * Turns web-client send requests into idempotent mutations in a state database and passes them to
 * the mail repository. enqueue keys each request by resource plus "web-send:" and its idempotency
 * key. It stores a digest of the args and writes a "preparing" row before any side effect. Then it
 * saves or checks the draft, stages attachments and queues the outbound message, and finally
 * overwrites the row with the queued result and schedules OutboxWorker. record does the same
 * bookkeeping for mail already sent, moving it to the sent folder. Both methods are synchronized
 * on the instance, so one instance never interleaves the check and the write.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.worker.OutboxWorker
import org.json.JSONObject

internal class NativeWebOutbox(private val context: Context, private val state: SQLiteDatabase) {
    @Synchronized
    fun enqueue(identity: IdentityRow, resource: String, args: JSONObject): JSONObject {
        val operation = "web-send:${args.getString("idempotency_key")}"
        // The same key with a different args text gives a different digest, which is rejected as
        // ArchiveConflict below.
        val digest = hash(args.toString())
        // A stored "preparing" result means an earlier attempt stopped before the message was queued.
        var resumePreparation = false
        state.rawQuery("SELECT digest,result FROM mutations WHERE resource=? AND operation=?", arrayOf(resource, operation)).use { cursor ->
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != digest) throw ArchiveConflict()
                val result = JSONObject(cursor.getString(1))
                // A finished result is returned with duplicate set on the parsed copy; the stored
                // row is not changed.
                if (result.optString("state") != "preparing") return result.put("duplicate", true)
                resumePreparation = true
            }
        }

        val message = args.getJSONObject("message")
        val repository = MailRepository(context)
        // A null or blank draft_id counts as no draft.
        val draftId = args.optString("draft_id").takeUnless { args.isNull("draft_id") || it.isBlank() }
        // The id is derived from resource and operation, so a retry with the same key reuses it;
        // take(48) keeps 48 of the 64 hex characters.
        val newMessageId = "msg_${hash("$resource$operation").take(48)}"
        val messageId = draftId ?: newMessageId
        val existing = repository.getMessage(messageId)
        existing?.let { current ->
            require(current.accountId == identity.accountId && current.identityId == identity.id)
            val existingJob = repository.getOutboxJobForMessage(messageId)
            // An earlier attempt got as far as creating the outbound job, so only its state is
            // recorded and nothing is queued again.
            if (resumePreparation && existingJob != null) {
                val result = JSONObject().put("id", messageId).put("state", existingJob.state)
                state.update("mutations", ContentValues().apply { put("result", result.toString()) }, "resource=? AND operation=?", arrayOf(resource, operation))
                OutboxWorker.enqueue(context)
                return result.put("duplicate", true)
            }
            // Anything outside drafts has already been handed on, so sending it again is refused.
            if (current.folder != "drafts") throw IllegalArgumentException("Esta mensagem já entrou na saída.")
            // The stored draft's snapshot hash must match expected_sha256. A missing
            // expected_sha256 reads as "" and so never matches.
            if (!args.isNull("draft_id")) {
                val snapshot = NativeDraftSnapshot.body(
                    AppDatabase.get(context).readableDatabase,
                    repository,
                    current,
                ).toString()
                if (hash(snapshot) != args.optString("expected_sha256")) throw ArchiveConflict()
            }
        }
        // When resuming, the mutation row already exists, so only a fresh request inserts one.
        if (!resumePreparation) {
            state.insertOrThrow("mutations", null, ContentValues().apply {
                put("resource", resource)
                put("operation", operation)
                put("digest", digest)
                put("result", JSONObject().put("state", "preparing").toString())
            })
        }
        // A message is created only when none exists; an existing draft is not overwritten here.
        if (existing == null) {
            repository.saveDraft(
                identity.accountId,
                identity.email,
                list(message, "to"),
                message.optString("subject"),
                message.optString("text"),
                list(message, "cc"),
                list(message, "bcc"),
                messageId,
                null,
                null,
                null,
                message.optString("html").takeUnless { message.isNull("html") },
            )
        }
        // Attachments sent with the request are staged; otherwise the draft's stored attachments
        // are reused.
        val attachments = if (message.has("attachments")) {
            WebMailAttachments(context).stage(messageId, message.getJSONArray("attachments"))
        } else {
            repository.attachmentsAsPending(messageId)
        }
        val result = try {
            repository.enqueueOutbound(
                identity.accountId,
                identity.email,
                list(message, "to"),
                message.optString("subject"),
                message.optString("text"),
                list(message, "cc"),
                list(message, "bcc"),
                attachments,
                messageId,
                null,
                message.optString("in_reply_to").takeUnless { message.isNull("in_reply_to") },
                null,
                message.optString("html").takeUnless { message.isNull("html") },
                message.optString("reply_to").takeUnless { message.isNull("reply_to") || it.isBlank() },
            )
            JSONObject().put("id", messageId).put("state", "queued").put("duplicate", false)
        } finally {
            // Staged copies under cacheDir are deleted even if enqueueOutbound throws; the row
            // then stays "preparing", so a retry resumes.
            attachments.filter { it.absolutePath.startsWith(context.cacheDir.absolutePath) }
                .forEach { File(it.absolutePath).delete() }
        }
        // The final result replaces the "preparing" marker.
        state.update("mutations", ContentValues().apply { put("result", result.toString()) }, "resource=? AND operation=?", arrayOf(resource, operation))
        OutboxWorker.enqueue(context)
        return result
    }

    @Synchronized
    fun record(identity: IdentityRow, resource: String, args: JSONObject): JSONObject {
        // The separate "web-sent:" prefix keeps record and enqueue from sharing a row for the same
        // key.
        val operation = "web-sent:${args.getString("idempotency_key")}"
        // Any stored row is returned as a duplicate; unlike enqueue, the digest is not compared.
        state.rawQuery("SELECT result FROM mutations WHERE resource=? AND operation=?", arrayOf(resource, operation)).use { cursor ->
            if (cursor.moveToFirst()) return JSONObject(cursor.getString(0)).put("duplicate", true)
        }
        val message = args.getJSONObject("message")
        val repository = MailRepository(context)
        val draftId = args.optString("draft_id").takeUnless { args.isNull("draft_id") || it.isBlank() }
        // A draft from another identity or folder is ignored, and a fresh message is created
        // instead. One already in sent is a retry after the move below, and is kept.
        val draft = draftId?.let(repository::getMessage)
            ?.takeIf { it.accountId == identity.accountId && it.identityId == identity.id && it.folder in listOf("drafts", "sent") }
        val id = draft?.id ?: "msg_${hash("$resource$operation").take(48)}"
        // A retry whose earlier attempt created this message but stored no mutation reuses it
        // instead of saving again.
        if (draft == null && repository.getMessage(id) == null) {
            repository.saveDraft(identity.accountId, identity.email, list(message, "to"), message.optString("subject"), message.optString("text"), list(message, "cc"), list(message, "bcc"), id, null, message.optString("in_reply_to").takeUnless { message.isNull("in_reply_to") }, null, message.optString("html").takeUnless { message.isNull("html") })
        }
        repository.moveToFolder(id, "sent")
        val result = JSONObject().put("id", id).put("state", "sent").put("duplicate", false)
        // CONFLICT_IGNORE keeps any row already stored for this key.
        state.insertWithOnConflict("mutations", null, ContentValues().apply {
            put("resource", resource)
            put("operation", operation)
            put("digest", hash(args.toString()))
            put("result", result.toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
        return result
    }

    private fun list(message: JSONObject, name: String): List<String> =
        message.optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()

    private fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
