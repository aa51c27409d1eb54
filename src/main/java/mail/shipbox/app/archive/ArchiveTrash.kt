/*
 * Makes message deletion repeatable without repeating its work. A SQLite receipt table keys each
 * (resource, operation) pair to the message and the file paths that remove returned, stored
 * relative to root. The receipt is committed in a transaction before those files are deleted from
 * disk. A repeated call therefore deletes the same files again instead of calling remove.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

class ArchiveTrash(private val db: SQLiteDatabase, private val root: File) {
    init {
        // The composite primary key makes a second receipt for the same pair fail in insertOrThrow
        // rather than overwrite the first.
        db.execSQL("CREATE TABLE IF NOT EXISTS trash_receipts(resource TEXT NOT NULL,operation TEXT NOT NULL,message TEXT NOT NULL,files TEXT NOT NULL,PRIMARY KEY(resource,operation))")
    }
    // A stored receipt for (resource, operation) replays the earlier file list instead of calling remove again.
    fun delete(resource: String, args: JSONObject, remove: () -> List<File>): JSONObject {
        val message = args.getString("message_id"); val operation = args.getString("idempotency_key")
        // The key must be 1 to 160 letters, digits, underscores, colons or hyphens; anything else
        // throws IllegalArgumentException before the transaction begins.
        require(Regex("[A-Za-z0-9_:-]{1,160}").matches(operation))
        var files: List<File>? = null
        var replayed = false
        db.beginTransaction()
        try {
            db.rawQuery("SELECT message,files FROM trash_receipts WHERE resource=? AND operation=?", arrayOf(resource, operation)).use {
                if (it.moveToFirst()) {
                    // Reusing a key for a different message_id throws ArchiveConflict, which rolls
                    // the transaction back.
                    if (it.getString(0) != message) throw ArchiveConflict()
                    val names = JSONArray(it.getString(1)); files = (0 until names.length()).map { i -> File(root, names.getString(i)) }; replayed = true
                }
            }
            if (files == null) {
                files = remove()
                db.insertOrThrow("trash_receipts", null, ContentValues().apply { put("resource",resource); put("operation",operation); put("message",message); put("files",JSONArray(files!!.map{it.relativeTo(root).path}).toString()) })
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Runs only after commit. Each path must canonicalize to a child of root, and files
        // already gone are skipped, so a replay finishes a partial deletion.
        files!!.forEach { require(it.canonicalPath.startsWith(root.canonicalPath + File.separator)); if (it.exists() && !it.delete()) error("Não foi possível remover um arquivo. Tente excluir novamente.") }
        return JSONObject().put("id", message).put("ok", true).put("duplicate", replayed)
    }
}
