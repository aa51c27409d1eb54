/*
 * Builds a JSON snapshot of a stored draft and hashes strings as lowercase SHA-256 hex. body reads
 * bcc and reply_to directly from the messages table and takes the other fields from the MessageRow
 * and its attachment list. Absent values become empty strings, empty arrays or JSON null, so keys
 * are present either way. NativeWebOutbox hashes this snapshot's text and compares it with a
 * client's expected_sha256.
 */
package mail.shipbox.app.archive

import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MessageRow
import org.json.JSONArray
import org.json.JSONObject

internal object NativeDraftSnapshot {
    fun body(db: SQLiteDatabase, mail: MailRepository, row: MessageRow): JSONObject {
        // The column holds JSON array text; a missing row or a null column gives an empty array.
        val bcc = db.rawQuery("SELECT bcc_addrs FROM messages WHERE id=?", arrayOf(row.id)).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) JSONArray(cursor.getString(0)) else JSONArray()
        }
        val replyTo = db.rawQuery("SELECT reply_to FROM messages WHERE id=?", arrayOf(row.id)).use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else JSONObject.NULL
        }
        return JSONObject()
            .put("reply_to", replyTo)
            .put("to", JSONArray(row.toAddrs))
            .put("cc", row.ccAddrs?.takeIf { it.isNotBlank() }?.let(::JSONArray) ?: JSONArray())
            .put("bcc", bcc)
            .put("subject", row.subject.orEmpty())
            .put("text", row.bodyText.orEmpty())
            .put("html", row.bodyHtml ?: JSONObject.NULL)
            .put("in_reply_to", row.inReplyTo ?: JSONObject.NULL)
            .put("attachments", JSONArray(mail.listAttachments(row.id).map { attachment ->
                JSONObject()
                    .put("filename", attachment.filename ?: "Anexo")
                    .put("content_type", attachment.mimeType ?: "application/octet-stream")
                    .put("sha256", attachment.sha256Hex ?: "")
                    .put("size_bytes", attachment.sizeBytes)
            }))
    }

    /**
     * Each byte is masked to 0..255 and printed as two hex digits, so -1 becomes "ff" and the
     * digest is 64 characters.
     */
    fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }
}
