/*
 * Stores a signature and reply-to address per resource in SQLite, with a version counter for
 * optimistic concurrency. read returns the stored row, or empty defaults with version 0. update
 * validates the input, compares expected_version with the current version inside a transaction,
 * writes version+1 and returns the fresh row.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

class ArchiveMailPreferences(private val db: SQLiteDatabase) {
    init { db.execSQL("CREATE TABLE IF NOT EXISTS mail_preferences(resource TEXT PRIMARY KEY,signature TEXT NOT NULL DEFAULT '',reply_to TEXT NOT NULL DEFAULT '',version INTEGER NOT NULL)") }
    fun read(resource: String): JSONObject = db.rawQuery("SELECT signature,reply_to,version FROM mail_preferences WHERE resource=?", arrayOf(resource)).use { cursor ->
        if (cursor.moveToFirst()) JSONObject().put("signature", cursor.getString(0)).put("reply_to", cursor.getString(1)).put("version", cursor.getLong(2))
        else JSONObject().put("signature", "").put("reply_to", "").put("version", 0)
    }
    fun update(resource: String, args: JSONObject): JSONObject {
        val signature = args.getString("signature"); val replyTo = args.getString("reply_to").trim()
        require(signature.length <= 10_000 && !signature.contains('\u0000'))
        require(replyTo.isEmpty() || (replyTo.length <= 254 && replyTo.matches(Regex("[^\\s<>@]+@[^\\s<>@]+\\.[^\\s<>@]+")))) { "Endereço de resposta inválido." }
        db.beginTransaction()
        try {
            val version = read(resource).getLong("version")
            // For example, expected 3 against a stored 4 means another writer got in first, so
            // ArchiveConflict is thrown and nothing is written.
            if (version != args.getLong("expected_version")) throw ArchiveConflict()
            db.insertWithOnConflict("mail_preferences", null, ContentValues().apply { put("resource", resource); put("signature", signature); put("reply_to", replyTo); put("version", version + 1) }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return read(resource)
    }
}
