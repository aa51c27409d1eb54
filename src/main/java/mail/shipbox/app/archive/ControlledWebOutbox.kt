/*
 * Keeps an outbox of web-submitted messages in SQLite and pushes it to a remote archive API. Both
 * record and enqueue store the message body through the archive repository, then write a messages
 * row, a web_outbox row and a mutations row in one transaction, and both answer a repeated
 * idempotency key with the stored result. drain later takes up to 20 pending outbox rows for the
 * profile and either sends them or polls their delivery through the supplied call function,
 * writing state and detail back. schema must have created web_outbox before any of these run.
 */
package mail.shipbox.app.archive

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

class ControlledWebOutbox(
    private val db: SQLiteDatabase,
    private val archive: ArchiveRepository,
    private val profile: ArchiveProfile,
) {
    /**
     * Returns lowercase hex, two characters per byte, so a SHA-256 digest is 64 characters long.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Files a message as already sent (folder sent, state queued_relay). Its duplicate check
     * matches on the idempotency key alone and does not compare a digest of the arguments.
     */
    fun record(resource: String, address: String, args: JSONObject): JSONObject {
        val operation = args.getString("idempotency_key")
        val submission = args.getString("submission")
        db.rawQuery(
            "SELECT result FROM mutations WHERE resource=? AND operation=?",
            arrayOf(resource, "web-sent:$operation"),
        ).use { cursor ->
            if (cursor.moveToFirst()) return JSONObject(cursor.getString(0)).put("duplicate", true)
        }
        // The id is derived from resource plus key, so replaying a key yields the same id: "msg_"
        // plus the first 48 of 64 hex characters.
        val id = "msg_" + sha256("$resource$operation".toByteArray()).take(48)
        // Parsing the serialized message makes a separate object, so setting from does not change
        // the caller's args, and it replaces any client-supplied sender with address.
        val message = JSONObject(args.getJSONObject("message").toString()).put("from", address)
        val raw = message.toString().toByteArray()
        // The body is stored under the derived id before any database row refers to it.
        archive.persist(profile.id, id, raw)
        val send = JSONObject().put("id", id).put("state", "queued_relay").put("duplicate", false)
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("id", id)
                put("resource", resource)
                put("sha256", sha256(raw))
                put("kind", "outbox")
                put("folder", "sent")
                put(
                    "received",
                    args.optLong("sent_at").takeIf { it > 0 } ?: Instant.now().epochSecond,
                )
                put("subject", message.optString("subject"))
                put("sender", address)
                put("snippet", message.optString("text").take(300))
                put("read", 1)
            }
            // Update-then-insert upsert: an existing row with this id and resource is overwritten,
            // otherwise one is inserted, and a constraint failure throws and rolls the transaction
            // back.
            if (db.update("messages", values, "id=? AND resource=?", arrayOf(id, resource)) == 0) {
                db.insertOrThrow("messages", null, values)
            }
            // With CONFLICT_IGNORE, an existing outbox row for this message or for this resource
            // and key is left as it was.
            db.insertWithOnConflict(
                "web_outbox",
                null,
                ContentValues().apply {
                    put("message", id)
                    put("resource", resource)
                    put("operation", operation)
                    put("submission", submission)
                    put("state", "queued_relay")
                },
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            // Stores the response with duplicate false. The lookup above flips it to true when it
            // replays the response.
            db.insertOrThrow(
                "mutations",
                null,
                ContentValues().apply {
                    put("resource", resource)
                    put("operation", "web-sent:$operation")
                    put("digest", sha256(args.toString().toByteArray()))
                    put("result", send.toString())
                },
            )
            // Only a row of kind draft is removed, and the delete runs inside the same
            // transaction.
            if (!args.isNull("draft_id")) {
                db.delete(
                    "messages",
                    "id=? AND resource=? AND kind='draft'",
                    arrayOf(args.getString("draft_id"), resource),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return send
    }

    /**
     * Queues a message for drain to send. A repeated key with a different digest of the full args
     * throws ArchiveConflict, and the same digest replays the stored response.
     */
    fun enqueue(resource: String, address: String, args: JSONObject): JSONObject {
        val operation = args.getString("idempotency_key")
        val digest = sha256(args.toString().toByteArray())
        db.rawQuery(
            "SELECT digest,result FROM mutations WHERE resource=? AND operation=?",
            arrayOf(resource, "web-send:$operation"),
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != digest) {
                    throw ArchiveConflict()
                }
                return JSONObject(cursor.getString(1)).put("duplicate", true)
            }
        }
        // A non-null, non-blank draft_id becomes the message id, so the draft row is converted in
        // place instead of a new row being made.
        val draftId = args.optString("draft_id").takeIf { !args.isNull("draft_id") && it.isNotBlank() }
        val id = draftId ?: "msg_" + sha256("$resource$operation".toByteArray()).take(48)
        // Runs whenever draft_id is not JSON null and checks whichever id was chosen above. The
        // row must exist, be a draft, and have a hash equal to expected_sha256, where a missing
        // expected_sha256 reads as an empty string and fails.
        if (!args.isNull("draft_id")) {
            db.rawQuery(
                "SELECT kind,sha256 FROM messages WHERE id=? AND resource=?",
                arrayOf(id, resource),
            ).use { draft ->
                if (!draft.moveToFirst() ||
                    draft.getString(0) != "draft" ||
                    draft.getString(1) != args.optString("expected_sha256")
                ) {
                    throw ArchiveConflict()
                }
            }
        }
        val message = JSONObject(args.getJSONObject("message").toString()).put("from", address)
        val raw = message.toString().toByteArray()
        archive.persist(profile.id, id, raw)
        val response = JSONObject().put("id", id).put("state", "queued").put("duplicate", false)
        db.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("id", id)
                put("resource", resource)
                put("sha256", sha256(raw))
                put("kind", "outbox")
                put("folder", "outbox")
                val now = Instant.now().epochSecond
                // A client time is kept only if it lies in 1..now+300. For example, with now=1000,
                // a sent_at of 1400 falls outside the range and 1000 is stored.
                val clientTime = args.optLong("sent_at").takeIf { it in 1..(now + 300) }
                put("received", clientTime ?: now)
                put("subject", message.optString("subject"))
                put("sender", address)
                put("snippet", message.optString("text").take(300))
                put("read", 1)
            }
            // For a draft id this rewrites the row's kind and folder to outbox.
            if (db.update("messages", values, "id=? AND resource=?", arrayOf(id, resource)) == 0) {
                db.insertOrThrow("messages", null, values)
            }
            // insertOrThrow here means an existing outbox row for the same message or key aborts
            // the whole transaction.
            db.insertOrThrow(
                "web_outbox",
                null,
                ContentValues().apply {
                    put("message", id)
                    put("resource", resource)
                    put("operation", operation)
                    put("state", "queued")
                },
            )
            db.insertOrThrow(
                "mutations",
                null,
                ContentValues().apply {
                    put("resource", resource)
                    put("operation", "web-send:$operation")
                    put("digest", digest)
                    put("result", response.toString())
                },
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return response
    }

    /**
     * Returns true when at least one entry failed for a reason not counted as permanent, so the
     * caller can run drain again.
     */
    fun drain(call: (String, JSONObject?) -> JSONObject): Boolean {
        val pending = mutableListOf<Array<String?>>()
        db.rawQuery(
            """
            SELECT o.message,o.resource,o.operation,o.submission
            FROM web_outbox o JOIN resources r ON r.id=o.resource
            WHERE r.profile=? AND o.state IN ('queued','queued_relay','deferred','attempting')
            LIMIT 20
            """.trimIndent(),
            arrayOf(profile.id),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows are copied out before any network call, so the cursor is closed before the
                // updates below.
                pending += Array(4) { index -> if (cursor.isNull(index)) null else cursor.getString(index) }
            }
        }
        var retry = false
        // Array destructuring gives the four selected columns in query order.
        for ((id, resource, operation, submission) in pending) {
            id!!
            operation!!
            val path = "/v1/archive/resources/${resource!!}"
            try {
                // Entries without a submission id are sent first; the rest are polled for delivery state.
                val response =
                    if (submission == null) {
                        // The stored body is sent without the from field that record or enqueue
                        // put in it.
                        val envelope = JSONObject(String(archive.raw(profile.id, id)))
                        envelope.remove("from")
                        // moveToFirst's result is ignored. With no messages row, getLong throws,
                        // and the catch below treats that as a retryable failure.
                        val createdAt = db.rawQuery(
                            "SELECT received FROM messages WHERE id=?",
                            arrayOf(id),
                        ).use {
                            it.moveToFirst()
                            it.getLong(0)
                        }
                        call(
                            "$path/send",
                            JSONObject()
                                .put("operation", operation)
                                .put("message", envelope)
                                .put("created_at", createdAt),
                        )
                    } else {
                        call("$path/deliveries/$submission", null)
                    }
                // A response with no state leaves the entry as queued_relay, which stays in the
                // pending set.
                var state = response.optString("state", "queued_relay")
                val recipients = response.optJSONArray("recipients")
                // A non-empty recipients list overrides the top-level state with
                // WebOutboxState.aggregate of the recipient states.
                if (recipients != null && recipients.length() > 0) {
                    state = WebOutboxState.aggregate(
                        List(recipients.length()) { index ->
                            recipients.getJSONObject(index).getString("state")
                        },
                    )
                }
                db.update(
                    "web_outbox",
                    ContentValues().apply {
                        // A returned id becomes the submission, so the next drain polls
                        // deliveries. A blank id keeps the existing submission.
                        put("submission", response.optString("id").ifBlank { submission })
                        put("state", state)
                        // Distinct recipient details that are non-blank and not the literal "null"
                        // are joined with "; " and capped at 1000 characters. With no recipients,
                        // detail is set to null.
                        put(
                            "detail",
                            recipients?.let {
                                (0 until it.length())
                                    .mapNotNull { index ->
                                        it.getJSONObject(index).optString("detail")
                                            .takeIf { detail -> detail.isNotBlank() && detail != "null" }
                                    }
                                    .distinct()
                                    .joinToString("; ")
                                    .take(1000)
                            },
                        )
                    },
                    "message=?",
                    arrayOf(id),
                )
                // Only accepted_by_mx moves the message from outbox to sent. The folder filter
                // leaves rows already in sent unchanged.
                if (state == "accepted_by_mx") {
                    db.update(
                        "messages",
                        ContentValues().apply { put("folder", "sent") },
                        "id=? AND folder='outbox'",
                        arrayOf(id),
                    )
                }
            } catch (failure: Exception) {
                // Only ArchiveHttpError with status 400, 403, 404, 409 or 422 counts as permanent.
                // For example, a 503 or a parse error keeps the entry pending and sets retry.
                val permanent = failure is ArchiveHttpError &&
                    failure.status in setOf(400, 403, 404, 409, 422)
                retry = retry || !permanent
                db.update(
                    "web_outbox",
                    ContentValues().apply {
                        put("detail", failure.message?.take(1000))
                        // A transient failure changes only detail, so the entry keeps its pending
                        // state and is picked up again.
                        if (permanent) put("state", "failed_permanent")
                    },
                    "message=?",
                    arrayOf(id),
                )
            }
        }
        return retry
    }

    companion object {
        /**
         * message is the primary key, so each message has at most one outbox row, and
         * UNIQUE(resource,operation) ties one row to each idempotency key. The cascade from
         * messages applies only when SQLite foreign keys are enabled.
         */
        fun schema(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS web_outbox(
                  message TEXT PRIMARY KEY REFERENCES messages(id) ON DELETE CASCADE,
                  resource TEXT NOT NULL,
                  operation TEXT NOT NULL,
                  submission TEXT,
                  state TEXT NOT NULL DEFAULT 'queued',
                  detail TEXT,
                  UNIQUE(resource,operation)
                )
                """.trimIndent(),
            )
        }

    }
}
