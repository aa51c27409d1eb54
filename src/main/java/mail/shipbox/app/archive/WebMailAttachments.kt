/*
 * Stages base64 web-mail attachments as cache files, then replaces a draft's attachment rows and
 * permanent files in one database transaction. stage validates each item and writes it under
 * cacheDir, keyed by message and content hash. saveDraft calls stage, copies each staged file into
 * filesDir under a fresh id and inserts a row for it. Cache copies are deleted on every outcome.
 * Old permanent files are deleted only after a commit, and new ones only after a failure.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.content.Context
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.PendingAttachment
import org.json.JSONArray

class WebMailAttachments(private val context: Context) {
    fun stage(message: String, data: JSONArray): List<PendingAttachment> {
        // The message id becomes a path segment, so it is limited to 1–128 letters, digits,
        // underscores or hyphens; at most 20 items are accepted.
        require(message.matches(Regex("[A-Za-z0-9_-]{1,128}")) && data.length() <= 20)
        val staged = ArrayList<PendingAttachment>()
        try {
            var total = 0L
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                // The encoded length is checked before decoding; 29,360,128 is 28 × 1,048,576
                // characters.
                require(item.getString("content_base64").length <= 29_360_128 && item.getString("filename").isNotBlank() && item.getString("filename").length <= 255)
                val bytes = Base64.decode(item.getString("content_base64"), Base64.DEFAULT)
                total += bytes.size
                // total is cumulative across items, so three 8 MB items fail on the third.
                require(total <= 20L * 1_048_576L && bytes.isNotEmpty()) { "Anexos excedem 20 MB ou est\u00e3o vazios." }
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
                // Identical content within one message maps to the same file.
                val file = File(context.cacheDir, "web-mail/$message/$digest")
                file.parentFile?.mkdirs()
                file.writeBytes(bytes)
                staged.add(PendingAttachment(item.getString("filename"), item.optString("content_type", "application/octet-stream"), bytes.size.toLong(), file.absolutePath))
            }
            return staged
        } catch (error: Exception) {
            // Removes the files of items already staged before rethrowing.
            staged.forEach { File(it.absolutePath).delete() }
            throw error
        }
    }

    fun saveDraft(message: String, data: JSONArray, saveMessage: () -> Unit = {}) {
        val staged = stage(message, data)
        val database = AppDatabase.get(context).writableDatabase
        val previousAttachments = ArrayList<String>()
        val permanentAttachments = ArrayList<File>()
        // Old paths are read before the transaction so their files can be removed once the new
        // rows commit.
        database.rawQuery("SELECT storage_path FROM attachments WHERE message_id=?", arrayOf(message)).use { rows ->
            while (rows.moveToNext()) previousAttachments.add(rows.getString(0))
        }
        database.beginTransaction()
        try {
            // saveMessage runs inside the transaction, so its writes roll back with the
            // attachments if any later step throws.
            saveMessage()
            database.delete("attachments", "message_id=?", arrayOf(message))
            staged.forEach { draft ->
                val id = "att_web_${UUID.randomUUID().toString().replace("-", "")}"
                val relative = "attachments/$message/$id"
                val permanent = File(context.filesDir, relative)
                permanentAttachments.add(permanent)
                permanent.parentFile?.mkdirs()
                File(draft.absolutePath).copyTo(permanent)
                val value = ContentValues()
                value.put("id", id)
                value.put("message_id", message)
                value.put("filename", draft.filename)
                value.put("mime_type", draft.mimeType)
                value.put("size_bytes", draft.sizeBytes)
                value.put("storage_path", relative)
                value.put("is_inline", 0)
                value.put("created_at", Instant.now().toString())
                value.put("sha256_hex", MessageDigest.getInstance("SHA-256").digest(permanent.readBytes()).joinToString("") { "%02x".format(it.toInt() and 0xff) })
                database.insertOrThrow("attachments", null, value)
            }
            // Only a row in the drafts folder gets its has_attachments flag updated.
            database.update("messages", ContentValues().apply { put("has_attachments", if (staged.isNotEmpty()) 1 else 0) }, "id=? AND folder='drafts'", arrayOf(message))
            database.setTransactionSuccessful()
        } catch (error: Throwable) {
            // Ending without setTransactionSuccessful rolls the transaction back, and the new
            // permanent copies are then deleted as well.
            database.endTransaction()
            staged.forEach { File(it.absolutePath).delete() }
            permanentAttachments.forEach { it.delete() }
            throw error
        }
        database.endTransaction()
        staged.forEach { File(it.absolutePath).delete() }
        previousAttachments.forEach { File(context.filesDir, it).delete() }
    }
}
