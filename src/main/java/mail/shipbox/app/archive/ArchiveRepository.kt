/*
 * Keeps a per-device mail archive in which each message body is encrypted into its own atomic file
 * under the app's files directory. Message metadata, idempotency records, conversation headers and
 * device bindings live in one SQLite database. Callers first register resources with manifest,
 * then add received or sent MIME with store, and reach everything else through request. request
 * checks that the resource belongs to the profile, hands device-bound resources to
 * NativeMailArchive, and otherwise dispatches on the operation name to private handlers that use
 * both the database and the files. Most public entry points are synchronized on the one shared
 * instance from the companion.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.AtomicFile
import mail.shipbox.app.data.DeviceCrypto
import mail.shipbox.app.util.MimeParse
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * The constructor is private; instances come only from the companion's get, so every caller shares
 * one helper and one lock.
 */
class ArchiveRepository private constructor(private val context: Context) {
    /**
     * The schema is at version 6. onCreate builds every table for a fresh install, and onUpgrade
     * adds only the pieces an older file lacks.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "controlled-archive.sqlite", null, 6) {
        /**
         * These settings run on every open. Foreign keys must be enabled for the REFERENCES
         * clauses and the ON DELETE CASCADE on conversation_headers to take effect.
         */
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true); db.execSQL("PRAGMA synchronous=FULL") }
        override fun onCreate(db: SQLiteDatabase) {
            // The purpose values allowed by this CHECK are the same four that manifest accepts.
            db.execSQL("CREATE TABLE resources(id TEXT PRIMARY KEY,profile TEXT NOT NULL,address TEXT NOT NULL,purpose TEXT NOT NULL CHECK(purpose IN ('agent','automation','personal','business')))")
            // buffer is UNIQUE, which is how store recognises a message delivered twice. Drafts
            // are inserted without a buffer, and SQLite allows many NULLs under a UNIQUE
            // constraint.
            db.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY,resource TEXT NOT NULL REFERENCES resources(id),buffer TEXT UNIQUE,sha256 TEXT NOT NULL,kind TEXT NOT NULL,folder TEXT NOT NULL,received INTEGER NOT NULL,subject TEXT NOT NULL,sender TEXT NOT NULL,snippet TEXT NOT NULL,read INTEGER NOT NULL DEFAULT 0,labels TEXT NOT NULL DEFAULT '[]')")
            // This index has the same order as list's ORDER BY and its keyset condition on
            // (received, id).
            db.execSQL("CREATE INDEX message_resource_date ON messages(resource,received DESC,id DESC)")
            mutations(db)
            conversations(db)
            nativeBindings(db)
            ControlledWebOutbox.schema(db)
        }

        /**
         * Each step is keyed on the old version. For example, upgrading from version 2 creates the
         * web outbox schema, native_bindings and conversation_headers, then rebuilds resources,
         * and skips mutations, which already exists. The rebuild runs last, after the CREATE TABLE
         * IF NOT EXISTS steps.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 6) ControlledWebOutbox.schema(db)
            if (oldVersion < 5) nativeBindings(db)
            if (oldVersion < 4) conversations(db)
            if (oldVersion < 2) mutations(db)
            if (oldVersion < 3) {
                // Deferring foreign key checks lets resources be dropped and refilled while
                // messages and native_bindings still reference it. Violations are then checked
                // only when the upgrade transaction commits, and by then the rows are back.
                db.execSQL("PRAGMA defer_foreign_keys=ON")
                // The rows are copied out, the table is recreated with the purpose CHECK, and the
                // rows are copied back. INSERT ... SELECT * depends on the column order being the
                // same. Any stored purpose outside the four values fails the CHECK and aborts the
                // upgrade.
                db.execSQL("CREATE TABLE resources_upgrade AS SELECT * FROM resources")
                db.execSQL("DROP TABLE resources")
                db.execSQL("CREATE TABLE resources(id TEXT PRIMARY KEY,profile TEXT NOT NULL,address TEXT NOT NULL,purpose TEXT NOT NULL CHECK(purpose IN ('agent','automation','personal','business')))")
                db.execSQL("INSERT INTO resources SELECT * FROM resources_upgrade")
                db.execSQL("DROP TABLE resources_upgrade")
            }
        }

        /**
         * IF NOT EXISTS lets this be called from both onCreate and onUpgrade. The primary key
         * keeps one recorded result per operation key within each resource.
         */
        private fun mutations(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS mutations(resource TEXT NOT NULL,operation TEXT NOT NULL,digest TEXT NOT NULL,result TEXT NOT NULL,PRIMARY KEY(resource,operation))")
        }

        private fun conversations(db: SQLiteDatabase) {
            // Rows here are removed automatically when their message row is deleted.
            db.execSQL("CREATE TABLE IF NOT EXISTS conversation_headers(message TEXT PRIMARY KEY REFERENCES messages(id) ON DELETE CASCADE,headers TEXT NOT NULL)")
        }

        private fun nativeBindings(db: SQLiteDatabase) {
            // A resource has at most one binding. When a binding is present, request routes every
            // operation for that resource to NativeMailArchive.
            db.execSQL("CREATE TABLE IF NOT EXISTS native_bindings(resource TEXT PRIMARY KEY REFERENCES resources(id),address TEXT NOT NULL)")
        }
    }

    private val helper = Helper(context)
    /**
     * This reads writableDatabase on every access, and SQLiteOpenHelper returns its cached open
     * database.
     */
    private val db get() = helper.writableDatabase
    /**
     * Returns the value unchanged if it is 1 to 128 characters of letters, digits, underscore or
     * hyphen, and throws IllegalArgumentException otherwise. Every value that becomes a file name
     * or a key passes through here, so input such as "../x" is rejected.
     */
    private fun id(value: String) = value.also { require(Regex("[A-Za-z0-9_-]{1,128}").matches(it)) { "Identificador inválido." } }
    /**
     * Produces 64 lowercase hex characters. The mask makes negative bytes print as two digits, so
     * byte -1 becomes "ff".
     */
    private fun hash(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    /**
     * The path is filesDir/controlled-archive/<profile>/<message>.wrap. The directory is created
     * on every call if it is missing.
     */
    private fun file(profile: String, message: String) = AtomicFile(
        File(File(context.filesDir, "controlled-archive/${id(profile)}").apply { mkdirs() }, "${id(message)}.wrap"),
    )

    /**
     * Encrypts the whole payload and writes it through AtomicFile, replacing any earlier file with
     * the same name. On any failure the partial write is discarded and the exception is rethrown,
     * so the caller's database step after it never runs.
     */
    internal fun persist(profile: String, message: String, raw: ByteArray) {
        val target = file(profile, message)
        val output = target.startWrite()
        try { output.write(DeviceCrypto.encryptBytes(raw)); target.finishWrite(output) } catch (e: Exception) {
            target.failWrite(output); throw e
        }
    }

    /**
     * A missing file fails inside readFully. A null result from decryption becomes an
     * IllegalStateException.
     */
    internal fun raw(profile: String, message: String) = DeviceCrypto
        .decryptBytes(file(profile, message).readFully()) ?: error("Arquivo local indisponível.")

    /**
     * Accepts at most 1000 entries, all handled in one transaction, so one entry that fails a
     * require rolls back the whole batch. An existing resource must keep its profile and address.
     * Its purpose may stay the same or move between personal and business: stored "personal" with
     * incoming "business" passes, while stored "agent" with incoming "automation" throws.
     */
    @Synchronized
    fun manifest(profile: ArchiveProfile, resources: JSONArray) {
        require(resources.length() <= 1000)
        db.beginTransaction()
        try {
            repeat(resources.length()) { index ->
                val item = resources.getJSONObject(index)
                require(item.getString("account_id") == profile.accountId &&
                    item.getString("purpose").let { it in listOf("agent", "automation", "personal", "business") })
                val resource = id(item.getString("id"))
                db.rawQuery("SELECT profile,address,purpose FROM resources WHERE id=?", arrayOf(resource))
                    .use { cursor ->
                    if (cursor.moveToFirst()) require(cursor.getString(0) == profile.id &&
                        cursor.getString(1) == item.getString("address") &&
                        (cursor.getString(2) == item.getString("purpose") ||
                            (cursor.getString(2) in listOf("personal", "business") &&
                                item.getString("purpose") in listOf("personal", "business"))))
                }
                // The insert is ignored for an existing id, and the update below then changes only
                // its purpose, and only when the row belongs to this profile.
                db.insertWithOnConflict("resources", null, ContentValues().apply {
                    put("id", resource); put("profile", profile.id); put("address", item.getString("address"))
                    put("purpose", item.getString("purpose"))
                }, SQLiteDatabase.CONFLICT_IGNORE)
                db.update("resources", ContentValues().apply {
                    put("purpose", item.getString("purpose"))
                }, "id=? AND profile=?", arrayOf(resource, profile.id))
                // Only a "device" source creates or refreshes a binding, and only for personal or
                // business purposes. Any other source removes an existing binding.
                if (item.optString("source") == "device") {
                    require(item.getString("purpose") in listOf("personal", "business"))
                    db.insertWithOnConflict("native_bindings", null, ContentValues().apply {
                        put("resource", resource); put("address", item.getString("address"))
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                } else db.delete("native_bindings", "resource=?", arrayOf(resource))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * This is true only if a row with this id exists and belongs to this profile.
     */
    @Synchronized
    fun knowsResource(profile: ArchiveProfile, resource: String) = db.rawQuery(
        "SELECT 1 FROM resources WHERE id=? AND profile=?", arrayOf(id(resource), profile.id),
    ).use { it.moveToFirst() }

    /**
     * Throws IllegalArgumentException when the resource is missing, belongs to another profile,
     * or, if an address is given, is stored under a different address.
     */
    private fun resource(profile: ArchiveProfile, resource: String, address: String? = null) =
        db.rawQuery("SELECT address FROM resources WHERE id=? AND profile=?", arrayOf(id(resource), profile.id))
            .use { cursor ->
                require(cursor.moveToFirst() && (address == null || cursor.getString(0) == address)) {
                    "Recurso fora deste arquivo."
                }
            }

    /**
     * Returns a StoredArchiveMail only for a newly stored inbox message. It returns null for sent
     * copies and for buffers already stored with the same checksum and resource.
     */
    @Synchronized
    internal fun store(profile: ArchiveProfile, item: JSONObject, mime: ByteArray): StoredArchiveMail? {
        val resource = id(item.getString("resource_id"))
        resource(profile, resource, item.getString("address"))
        val buffer = id(item.getString("id"))

        val checksum = hash(mime)
        // This is an exact string comparison with the lowercase hex from hash, so a checksum in
        // uppercase hex does not match.
        require(checksum == item.getString("sha256"))

        val outgoing = item.optString("kind") == "sent"
        // A sent copy derived from a web outbox operation takes over that outbox message's id.
        val reserved = if (!outgoing) null else db.rawQuery(
            "SELECT message,operation FROM web_outbox WHERE resource=?", arrayOf(resource),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // For each outbox operation of this resource, the submission id and then the
                // archive buffer id are rebuilt from the account, resource and operation, with NUL
                // separators. A match means this sent copy belongs to that outbox row.
                val submission = "sub_" + hash("${profile.accountId}\u0000$resource\u0000${cursor.getString(1)}".toByteArray())
                    .take(48)
                if (buffer == "arc_" + hash("${profile.accountId}\u0000$submission".toByteArray()).take(32)) {
                    return@use cursor.getString(0)
                }
            }
            null
        }
        // Without a reserved id, the id depends only on the buffer: "msg_" plus the first 48 hex
        // characters of its SHA-256. The same buffer therefore always maps to the same id.
        val messageId = reserved ?: "msg_" + hash(buffer.toByteArray()).take(48)
        // A buffer seen before returns null without rewriting anything, but only if its checksum
        // and resource match. A mismatch throws.
        db.rawQuery("SELECT sha256,resource FROM messages WHERE buffer=?", arrayOf(buffer)).use { cursor ->
            if (cursor.moveToFirst()) {
                require(cursor.getString(0) == checksum && cursor.getString(1) == resource)
                return null
            }
        }

        val kind = item.getString("kind")
        require(kind in listOf("inbox", "sent"))
        val parsed = MimeParse.parse(mime)
        // The file is written before the row, so indexConversation below can read the body back
        // under messageId.
        persist(profile.id, messageId, mime)
        val values = ContentValues().apply {
            put("id", messageId); put("resource", resource); put("buffer", buffer)
            put("sha256", checksum); put("kind", kind); put("folder", kind)
            put("received", item.getLong("received_at"))
            put("subject", parsed.subject.take(1000)); put("sender", parsed.from.take(1000))
            put("snippet", parsed.snippet.take(300))
        }
        // A new message gets folder equal to its kind. A reserved outbox row keeps its current
        // folder, and the update must hit exactly that one row.
        if (reserved == null) check(db.insertOrThrow("messages", null, values) >= 0L) else {
            values.remove("folder")
            check(db.update("messages", values, "id=? AND resource=?", arrayOf(messageId, resource)) == 1)
        }
        // This parses the file just written and records its threading headers.
        indexConversation(profile, resource, messageId)
        return if (kind == "inbox") StoredArchiveMail(messageId, parsed.from, parsed.subject) else null
    }

    /**
     * The order of steps matters. The ownership check comes first, then the native-binding
     * shortcut, then delete, then rewriting message_id from a buffer to an id, and only then the
     * dispatch.
     */
    @Synchronized
    fun request(profile: ArchiveProfile, request: JSONObject): JSONObject {
        val resource = id(request.getString("resource_id"))
        resource(profile, resource, request.getString("address"))
        val arguments = request.getJSONObject("arguments")
        db.rawQuery("SELECT address FROM native_bindings WHERE resource=?", arrayOf(resource)).use { cursor ->
            if (cursor.moveToFirst()) {
                // For a bound resource, NativeMailArchive handles every operation and nothing
                // below runs.
                return NativeMailArchive(context, db)
                    .request(resource, cursor.getString(0), request.getString("operation"), arguments)
            }
        }
        if (request.getString("operation") == "messages.delete") {
            // The block passed to ArchiveTrash resolves the message by id or buffer and requires
            // it to be in the trash. It refuses while an outbox send is still pending, deletes the
            // row (which cascades to its headers) and returns the message's files.
            return ArchiveTrash(db, context.filesDir).delete(resource, arguments) {
                val requested = arguments.getString("message_id")
                val id = db.rawQuery(
                    "SELECT id,folder FROM messages WHERE resource=? AND (id=? OR buffer=?)",
                    arrayOf(resource, requested, requested),
                ).use { cursor ->
                    if (!cursor.moveToFirst()) throw NoSuchElementException()
                    require(cursor.getString(1) == "trash") {
                        "Mova a mensagem para a lixeira antes de excluir."
                    }
                    cursor.getString(0)
                }
                db.rawQuery("SELECT state FROM web_outbox WHERE message=?", arrayOf(id)).use { cursor ->
                    require(!cursor.moveToFirst() || cursor.getString(0) !in
                        listOf("queued", "queued_relay", "deferred", "attempting")) {
                        "Aguarde a conclusão do envio antes de excluir."
                    }
                }
                // The file list covers the main .wrap, its .bak, and versioned files named
                // id_<sha> such as draft bodies. When the directory is missing, listFiles returns
                // null and orEmpty turns that into an empty list.
                File(context.filesDir, "controlled-archive/${profile.id}").listFiles()
                    ?.filter { it.name == "$id.wrap" || it.name == "$id.wrap.bak" || it.name.startsWith("${id}_") }
                    .orEmpty().also {
                        check(db.delete("messages", "id=? AND resource=?", arrayOf(id, resource)) == 1)
                    }
            }
        }
        // A caller may name a message by id or by buffer. A matching row replaces the value with
        // the id. With no match the value is kept, and later id or kind checks reject it.
        if (arguments.has("message_id")) {
            val requested = arguments.getString("message_id")
            db.rawQuery(
                "SELECT id FROM messages WHERE resource=? AND (id=? OR buffer=?)",
                arrayOf(resource, requested, requested),
            ).use { cursor -> if (cursor.moveToFirst()) arguments.put("message_id", cursor.getString(0)) }
        }
        // Any operation name not listed here ends in an IllegalStateException.
        return when (request.getString("operation")) {
            "messages.list" -> list(resource, arguments)
            "messages.get" -> get(profile, resource, id(arguments.getString("message_id")))
            "messages.conversation" -> conversation(profile, resource, id(arguments.getString("message_id")))
            "messages.organize" -> organize(resource, arguments)
            "settings.read" -> ArchiveMailPreferences(db).read(resource)
            "settings.update" -> ArchiveMailPreferences(db).update(resource, arguments)
            "drafts.create" -> draft(profile, resource, arguments)
            "drafts.update" -> updateDraft(profile, resource, arguments)
            "raw.read" -> rawChunk(profile, resource, arguments)
            "attachments.read" -> attachment(profile, resource, arguments)
            "outbox.enqueue" -> ControlledWebOutbox(db, this, profile)
                .enqueue(resource, request.getString("address"), arguments)
            "sent.record" -> ControlledWebOutbox(db, this, profile)
                .record(resource, request.getString("address"), arguments)
            else -> error("Operação não suportada.")
        }
    }

    /**
     * This is synchronized so that draining takes the same lock as request and store.
     */
    @Synchronized
    fun drainOutbox(profile: ArchiveProfile, call: (String, JSONObject?) -> JSONObject) =
        ControlledWebOutbox(db, this, profile).drain(call)

    fun nativeInventories(legacyUserId: String) = NativeMailArchive(context, db).inventories(legacyUserId)

    /**
     * Uses keyset paging on (received, id). It fetches limit + 1 rows to learn whether more exist.
     * With limit 40 and 41 rows returned, the 41st row is dropped and the 40th becomes the cursor,
     * for example "500:msg_x". The next call then returns rows with received below 500, or
     * received equal to 500 and an id below "msg_x".
     */
    private fun list(resource: String, arguments: JSONObject): JSONObject {
        val folder = arguments.optString("folder", "inbox")
        require(folder in listOf("inbox", "sent", "archive", "trash", "draft", "outbox", "spam", "all"))
        val limit = arguments.optInt("limit", 40)
        require(limit in 1..100)
        // optString returns the text "null" for a JSON null, so that text is treated as no filter.
        val search = arguments.optString("q").takeUnless { it == "null" }.orEmpty()
        require(search.length <= 200)
        val cursor = arguments.optString("cursor").takeUnless { it == "null" }.orEmpty()
        // A cursor without a number before the colon throws NumberFormatException.
        val cursorDate = cursor.takeIf(String::isNotEmpty)?.substringBefore(':')?.toLong() ?: Long.MAX_VALUE
        // "~" sorts after every character that id accepts, so with no cursor the condition id <
        // "~" holds for every row.
        val cursorId = cursor.takeIf(String::isNotEmpty)?.substringAfter(':')?.let(::id) ?: "~"
        // An empty string here disables the read filter in the SQL, and "1" or "0" selects read or
        // unread messages.
        val unread = if (arguments.isNull("read")) "" else if (arguments.getBoolean("read")) "1" else "0"
        val label = arguments.optString("label").takeUnless { it == "null" }.orEmpty()
        require(label.length <= 80)
        val messages = JSONArray()
        // The folder "all" matches every folder except trash and spam. Search is a
        // case-insensitive substring match on subject or sender. The label is matched as a quoted
        // JSON string, so label "a" matches ["a"] but not ["ab"].
        db.rawQuery(
            "SELECT id,subject,sender,snippet,received,read,labels,kind FROM messages " +
                "WHERE resource=? AND ((?='all' AND folder NOT IN ('trash','spam')) OR folder=?) " +
                "AND (received<? OR (received=? AND id<?)) " +
                "AND (?='' OR instr(lower(subject),lower(?))>0 OR instr(lower(sender),lower(?))>0) " +
                "AND (?='' OR read=?) AND (?='' OR instr(labels,?)>0) " +
                "ORDER BY received DESC,id DESC LIMIT ?",
            arrayOf(resource, folder, folder, "$cursorDate", "$cursorDate", cursorId,
                search, search, search, unread, unread, label, JSONObject.quote(label), (limit + 1).toString()),
        ).use { result ->
            while (result.moveToNext()) messages.put(JSONObject().put("id", result.getString(0))
                .put("subject", result.getString(1)).put("from", result.getString(2))
                .put("snippet", result.getString(3)).put("received_at", result.getLong(4))
                .put("read", result.getInt(5) == 1)
                .put("labels", JSONArray(result.getString(6)))
                .put("kind", result.getString(7)))
        }
        val next = if (messages.length() > limit) {
            messages.remove(limit)
            val last = messages.getJSONObject(limit - 1)
            "${last.getLong("received_at")}:${last.getString("id")}"
        } else null
        return JSONObject().put("data", messages).put("next_cursor", next ?: JSONObject.NULL)
            .put("archive", "user_device")
    }

    /**
     * Throws NoSuchElementException when no message with this id exists in this resource.
     */
    private fun kind(resource: String, message: String) = db.rawQuery(
        "SELECT kind FROM messages WHERE id=? AND resource=?", arrayOf(message, resource),
    ).use { if (!it.moveToFirst()) throw NoSuchElementException(); it.getString(0) }

    /**
     * Adds the row's folder, read flag, labels and received time to value, overwriting any keys
     * with those names.
     */
    private fun metadata(resource: String, message: String, value: JSONObject) = db.rawQuery(
        "SELECT folder,read,labels,received FROM messages WHERE resource=? AND id=?",
        arrayOf(resource, message),
    ).use { cursor ->
        if (!cursor.moveToFirst()) throw NoSuchElementException()
        value.put("folder", cursor.getString(0)).put("read", cursor.getInt(1) == 1)
            .put("labels", JSONArray(cursor.getString(2))).put("received_at", cursor.getLong(3))
    }

    /**
     * Draft and outbox bodies are stored as JSON, not MIME. They are returned with attachment
     * metadata only and raw_available false. Other messages are parsed as MIME, with fields and
     * counts capped.
     */
    private fun get(profile: ArchiveProfile, resource: String, message: String): JSONObject {
        val kind = kind(resource, message)
        if (kind == "draft" || kind == "outbox") {
            val digest = digest(resource, message)
            // The versioned file id_<sha> is used when it exists. Otherwise the plain id file is
            // read.
            val stored = if (file(profile.id, "${message}_$digest").baseFile.exists()) "${message}_$digest" else message
            val value = JSONObject(raw(profile.id, stored).toString(Charsets.UTF_8))
            val attachments = value.optJSONArray("attachments") ?: JSONArray()
            val metadataOnlyAttachments = JSONArray((0 until attachments.length()).map { index ->
                val item = attachments.getJSONObject(index)
                // Ids take the form att_<message>_<index>, and attachment splits them back apart
                // at the last underscore.
                JSONObject().put("id", "att_${message}_$index")
                    .put("filename", item.getString("filename"))
                    .put("content_type", item.getString("content_type"))
                    .put("size_bytes", android.util.Base64.decode(item.getString("content_base64"),
                        android.util.Base64.DEFAULT).size)
            })
            value.put("attachments", metadataOnlyAttachments)
            db.rawQuery("SELECT state,detail FROM web_outbox WHERE message=?", arrayOf(message))
                .use { cursor ->
                    if (cursor.moveToFirst()) value.put("delivery_state", cursor.getString(0))
                        .put("delivery_detail", cursor.getString(1))
                }
            return metadata(resource, message, value.put("id", message).put("kind", kind)
                .put("sha256", digest).put("raw_available", false))
        }
        val parsed = MimeParse.parse(raw(profile.id, message))
        val attachments = JSONArray()
        // At most 200 attachments are listed, and attachments_truncated reports whether more
        // exist.
        val exported = parsed.attachments.take(200)
        exported.forEachIndexed { index, item ->
            attachments.put(JSONObject().put("id", "att_${message}_$index")
                .put("filename", item.filename.take(255)).put("content_type", item.mimeType.take(100))
                .put("size_bytes", item.bytes.size))
        }
        // Delivery fields appear only when the message has a web_outbox row.
        val delivery = db.rawQuery("SELECT state,detail FROM web_outbox WHERE message=?", arrayOf(message))
            .use { cursor -> if (cursor.moveToFirst()) JSONObject().put("delivery_state", cursor.getString(0))
                .put("delivery_detail", cursor.getString(1)) else JSONObject() }
        val value = delivery.put("id", message).put("kind", kind).put("from", parsed.from.take(2000))
            .put("to", JSONArray(parsed.to.take(100).map { it.take(512) })).put("cc", JSONArray(parsed.cc.take(100).map { it.take(512) }))
            .put("subject", parsed.subject.take(2000)).put("message_id_header", parsed.messageId?.take(512) ?: JSONObject.NULL)
            .put("reply_to", parsed.replyTo?.take(2000) ?: JSONObject.NULL)
            .put("text", parsed.bodyText.take(100000))
            .put("html", parsed.bodyHtml?.take(100000) ?: JSONObject.NULL)
            .put("content_truncated", parsed.bodyText.length > 100000 || (parsed.bodyHtml?.length ?: 0) > 100000)
            .put("raw_available", true)
            .put("attachments", attachments).put("attachments_truncated", parsed.attachments.size > exported.size)
        return metadata(resource, message, value)
    }

    private fun indexConversation(profile: ArchiveProfile, resource: String, message: String) {
        val parsed = MimeParse.parse(raw(profile.id, message))
        val headers = ArchiveConversationGraph.headers(parsed.messageId, parsed.inReplyTo, parsed.references)
        // CONFLICT_IGNORE keeps the headers already recorded for a message instead of replacing
        // them.
        db.insertWithOnConflict("conversation_headers", null, ContentValues().apply {
            put("message", message); put("headers", JSONArray(headers.toList()).toString())
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Indexes conversations lazily. It indexes the anchor if needed, plus up to 200 of the newest
     * unindexed non-draft messages; fetching 201 shows whether more remain. It then hands up to
     * 5000 header sets to ArchiveConversationGraph and returns at most 100 connected messages,
     * oldest first. truncated is set when any of these caps was hit.
     */
    private fun conversation(profile: ArchiveProfile, resource: String, message: String): JSONObject {
        require(kind(resource, message) !in listOf("draft", "outbox"))
        val missing = mutableListOf<String>()
        db.rawQuery("SELECT m.id FROM messages m LEFT JOIN conversation_headers h ON h.message=m.id " +
            "WHERE m.resource=? AND m.kind NOT IN ('draft','outbox') AND h.message IS NULL " +
            "ORDER BY m.received DESC,m.id DESC LIMIT 201", arrayOf(resource))
            .use { while (it.moveToNext()) missing += it.getString(0) }
        db.rawQuery("SELECT 1 FROM conversation_headers WHERE message=?", arrayOf(message)).use {
            if (!it.moveToFirst()) indexConversation(profile, resource, message)
        }
        missing.take(200).forEach { indexConversation(profile, resource, it) }
        val entries = mutableListOf<ArchiveConversationGraph.Entry>()
        val values = LinkedHashMap<String, JSONObject>()
        db.rawQuery("SELECT m.id,h.headers,m.subject,m.sender,m.snippet,m.received,m.read,m.labels,m.kind,m.folder " +
            "FROM messages m JOIN conversation_headers h ON h.message=m.id WHERE m.resource=? " +
            "ORDER BY (m.id=?) DESC,m.received DESC,m.id DESC LIMIT 5001", arrayOf(resource, message)).use { cursor ->
            while (cursor.moveToNext()) {
                val headerArray = JSONArray(cursor.getString(1))
                entries += ArchiveConversationGraph.Entry(cursor.getString(0),
                    MutableList(headerArray.length(), headerArray::getString).toSet())
                values[cursor.getString(0)] = JSONObject().put("id", cursor.getString(0))
                    .put("subject", cursor.getString(2)).put("from", cursor.getString(3))
                    .put("snippet", cursor.getString(4)).put("received_at", cursor.getLong(5))
                    .put("read", cursor.getInt(6) == 1)
                    .put("labels", JSONArray(cursor.getString(7))).put("kind", cursor.getString(8))
                    .put("folder", cursor.getString(9))
            }
        }
        val connected = ArchiveConversationGraph.connected(entries.take(5000), message)
            .mapNotNull(values::get).sortedWith(compareBy<JSONObject>({ it.getLong("received_at") },
                { it.getString("id") }))
        return JSONObject().put("data", JSONArray(connected.take(100)))
            .put("anchor_id", message).put("archive", "user_device").put("basis", "message_headers")
            .put("truncated", missing.size > 200 || entries.size > 5000 || connected.size > 100)
    }

    /**
     * kind is called only to confirm that the message exists. At least one of folder, read or
     * labels must be given. Folders are limited to five values, so nothing can be moved into
     * draft, outbox or all here. Labels are stored as JSON text: up to 20 of them, each 1 to 80
     * characters.
     */
    private fun organize(resource: String, arguments: JSONObject): JSONObject {
        val message = id(arguments.getString("message_id")); kind(resource, message)
        val values = ContentValues()
        if (!arguments.isNull("folder")) arguments.getString("folder").also {
            require(it in listOf("inbox", "sent", "archive", "trash", "spam")); values.put("folder", it)
        }
        if (!arguments.isNull("read")) values.put("read", if (arguments.getBoolean("read")) 1 else 0)
        if (!arguments.isNull("labels")) arguments.getJSONArray("labels").also { labels ->
            require(labels.length() <= 20 && (0 until labels.length())
                .all { labels.getString(it).length in 1..80 })
            values.put("labels", labels.toString())
        }
        require(values.size() > 0)
        check(db.update("messages", values, "id=? AND resource=?", arrayOf(message, resource)) == 1)
        return JSONObject().put("ok", true).put("id", message)
    }

    /**
     * Idempotent under the key "create:<idempotency_key>". A repeat with identical arguments
     * returns the stored result with duplicate true, and the same key with different arguments
     * throws ArchiveConflict. The colon keeps these keys apart from updateDraft's keys, which id()
     * forbids from containing a colon.
     */
    private fun draft(profile: ArchiveProfile, resource: String, arguments: JSONObject): JSONObject {
        val operation = "create:${id(arguments.getString("idempotency_key"))}"
        val message = arguments.getJSONObject("message")
        val digest = hash(arguments.toString().toByteArray())
        db.rawQuery(
            "SELECT digest,result FROM mutations WHERE resource=? AND operation=?",
            arrayOf(resource, operation),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != digest) throw ArchiveConflict()
                return JSONObject(cursor.getString(1)).put("duplicate", true)
            }
        }
        val bytes = message.toString().toByteArray()
        // 26214400 is 25 × 1024 × 1024 bytes. A draft must have no scheduled_at, or have it set to
        // null.
        require(bytes.size <= 26214400 && message.isNull("scheduled_at"))
        // The draft id depends only on the resource and the key, so a retry maps onto the same
        // row.
        val idValue = "drf_" + hash("$resource:${arguments.getString("idempotency_key")}"
            .toByteArray()).take(48)
        val messageDigest = hash(bytes)
        // If the row exists without a mutation record, matching content counts as a duplicate and
        // different content as a conflict.
        db.rawQuery("SELECT sha256 FROM messages WHERE id=? AND resource=?", arrayOf(idValue, resource))
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0) != messageDigest) throw ArchiveConflict()
                    return JSONObject().put("id", idValue).put("sha256", messageDigest).put("duplicate", true)
                }
            }
        // Each version is stored under id_<sha> and never under the plain id, which is why get and
        // attachment check for the versioned name first.
        persist(profile.id, "${idValue}_$messageDigest", bytes)
        val result = JSONObject().put("id", idValue).put("sha256", messageDigest).put("duplicate", false)
        // The message row and its mutation record are committed together, or neither is.
        db.beginTransaction()
        try {
            db.insertOrThrow("messages", null, ContentValues().apply {
                put("id", idValue)
                put("resource", resource); put("sha256", messageDigest); put("kind", "draft")
                // received is stored in seconds here.
                put("folder", "draft"); put("received", System.currentTimeMillis() / 1000)
                put("subject", message.getString("subject").take(1000)); put("sender", "")
                put("snippet", message.optString("text").take(300))
            })
            db.insertOrThrow("mutations", null, ContentValues().apply {
                put("resource", resource); put("operation", operation); put("digest", digest)
                put("result", result.toString())
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return result
    }

    /**
     * Throws NoSuchElementException when the message is not in this resource.
     */
    private fun digest(resource: String, message: String) = db.rawQuery(
        "SELECT sha256 FROM messages WHERE id=? AND resource=?", arrayOf(message, resource),
    ).use { if (!it.moveToFirst()) throw NoSuchElementException(); it.getString(0) }

    /**
     * Only a draft can be updated. The update follows the same idempotency pattern as draft, plus
     * a compare-and-swap on the stored SHA-256.
     */
    private fun updateDraft(profile: ArchiveProfile, resource: String, arguments: JSONObject): JSONObject {
        val message = id(arguments.getString("message_id"))
        require(kind(resource, message) == "draft")
        val operation = id(arguments.getString("idempotency_key"))
        val digest = hash(arguments.toString().toByteArray())
        db.rawQuery(
            "SELECT digest,result FROM mutations WHERE resource=? AND operation=?",
            arrayOf(resource, operation),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != digest) throw ArchiveConflict()
                return JSONObject(cursor.getString(1)).put("duplicate", true)
            }
        }
        val expectedSha = digest(resource, message)
        // The caller must send the checksum it last saw. If it is stale, the update is rejected
        // before anything is written.
        if (expectedSha != arguments.getString("expected_sha256")) throw ArchiveConflict()
        val value = arguments.getJSONObject("message")
        val bytes = value.toString().toByteArray()
        require(bytes.size <= 26214400 && value.isNull("scheduled_at"))
        val sha = hash(bytes)
        val result = JSONObject().put("id", message).put("sha256", sha).put("duplicate", false)
        persist(profile.id, "${message}_$sha", bytes)
        db.beginTransaction()
        try {
            val updated = ContentValues().apply {
                put("sha256", sha)
                put("subject", value.getString("subject").take(1000))
                put("snippet", value.optString("text").take(300))
            }
            // The update is conditioned on sha256 still equal to expectedSha. Zero affected rows
            // throws, and the transaction rolls back without a mutation record.
            if (db.update(
                    "messages", updated, "id=? AND resource=? AND sha256=?",
                    arrayOf(message, resource, expectedSha),
                ) != 1
            ) throw ArchiveConflict()
            db.insertOrThrow("mutations", null, ContentValues().apply {
                put("resource", resource); put("operation", operation); put("digest", digest)
                put("result", result.toString())
            })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // After commit, the old versioned file and the plain-id file are removed when the content
        // changed. With identical content, the same id_<sha> file was just rewritten, so nothing
        // is deleted.
        if (expectedSha != sha) {
            file(profile.id, "${message}_$expectedSha").delete()
            file(profile.id, message).delete()
        }
        return result
    }

    /**
     * Example: with 100000 bytes, offset 65536 and limit 65536, end is 100000. The chunk then
     * holds 34464 bytes and complete is true. An offset equal to the size gives an empty chunk
     * that is complete.
     */
    private fun chunk(bytes: ByteArray, arguments: JSONObject): JSONObject {
        val offset = arguments.optLong("offset", 0L)
        val limit = arguments.optInt("limit", 65536)
        require(offset in 0..bytes.size && limit in 1..65536)
        val end = minOf(bytes.size.toLong(), offset + limit).toInt()
        return JSONObject()
            .put("content_base64", android.util.Base64.encodeToString(
                bytes.copyOfRange(offset.toInt(), end), android.util.Base64.NO_WRAP))
            .put("offset", offset)
            .put("next_offset", end)
            .put("size_bytes", bytes.size)
            .put("complete", end == bytes.size)
    }

    /**
     * Only MIME-backed messages have raw bytes. Draft and outbox JSON is refused here.
     */
    private fun rawChunk(profile: ArchiveProfile, resource: String, arguments: JSONObject): JSONObject {
        val message = id(arguments.getString("message_id"))
        require(kind(resource, message) !in listOf("draft", "outbox"))
        return chunk(raw(profile.id, message), arguments)
    }
    /**
     * Splits at the last underscore, so "att_msg_ab_3" gives message "msg_ab" and index 3. A
     * non-numeric index throws NumberFormatException. Draft attachments come from the stored JSON,
     * and MIME attachments are parsed fresh on each call.
     */
    private fun attachment(profile: ArchiveProfile, resource: String, arguments: JSONObject): JSONObject {
        val value = id(arguments.getString("attachment_id"))
        require(value.startsWith("att_"))
        val message = value.removePrefix("att_").substringBeforeLast('_')
        val index = value.substringAfterLast('_').toInt()
        val kind = kind(resource, message)
        if (kind == "draft" || kind == "outbox") {
            val digest = digest(resource, message)
            val stored = if (file(profile.id, "${message}_$digest").baseFile.exists()) "${message}_$digest" else message
            val attachments = JSONObject(raw(profile.id, stored).toString(Charsets.UTF_8))
                .getJSONArray("attachments")
            val item = attachments.getJSONObject(index)
            val bytes = android.util.Base64.decode(item.getString("content_base64"), android.util.Base64.DEFAULT)
            return chunk(bytes, arguments).put("filename", item.getString("filename"))
        }
        val parsed = MimeParse.parse(raw(profile.id, message))
        // For MIME, an index outside the parsed attachments ends in NoSuchElementException.
        val item = parsed.attachments.getOrNull(index) ?: throw NoSuchElementException()
        return chunk(item.bytes, arguments).put("filename", item.filename)
            .put("content_type", item.mimeType)
    }

    /**
     * The instance is built from the application context and published under a lock. The volatile
     * field makes the assignment visible to other threads.
     */
    companion object {
        @Volatile private var instance: ArchiveRepository? = null
        @Synchronized fun get(context: Context) = instance
            ?: ArchiveRepository(context.applicationContext).also { instance = it }
    }
}
