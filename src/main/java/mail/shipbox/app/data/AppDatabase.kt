/*
 * Manages the on-device SQLite mailbox as one process-wide helper that builds its schema from a
 * bundled SQL asset, migrates older layouts and, where the platform SQLite allows, adds an FTS5
 * full-text index. The asset is cut into statements by splitSql and sorted into three groups: core
 * statements, which run in one transaction and abort the open on failure; plain CREATE INDEX
 * statements, which are best effort; and FTS statements, which all apply or none do, with failure
 * tolerated. onCreate, onUpgrade and onOpen all rerun the core schema, so every core statement
 * must succeed against an existing database as well as an empty one. The FTS outcome is cached in
 * ftsAvailableCached and mirrored into app_meta.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.time.Instant

/**
 * On-device mailbox database.
 *
 * Full-text search uses **FTS5** when the device SQLite includes it (`sqlite-app-schema.sql`).
 * Without FTS5 the database still opens and core tables work; search falls back to SQL `LIKE`.
 */
class AppDatabase private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION,
) {
    /**
     * Used only to open the schema asset; taken from the application context so the singleton does
     * not keep the context handed to get.
     */
    private val appContext = context.applicationContext

    /**
     * Three states: null means not yet checked. onOpen, tryApplyFts and isFtsAvailable write it,
     * and Volatile makes a value written on the thread that opened the database visible to other
     * callers of isFtsAvailable.
     */
    @Volatile
    private var ftsAvailableCached: Boolean? = null

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // SQLiteOpenHelper calls onConfigure before onCreate, onUpgrade and onOpen, so the
        // REFERENCES … ON DELETE CASCADE / SET NULL clauses in the schema are enforced from the
        // first statement on.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Core tables come first because the unique delivery index and the FTS statements both
        // refer to the messages table.
        applyCoreSchema(db)
        ensureInboundDeliveryIdUniqueIndex(db)
        tryApplyFts(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The full core schema runs before any versioned step so the migrations find their tables.
        // Example: upgrading from version 5 runs the v6 flag, then the v7, v8 and v9 steps,
        // skipping v3 to v5.
        applyCoreSchema(db)
        if (oldVersion < 3) {
            migrateMessagesFoldersV3(db)
        }
        if (oldVersion < 4) {
            migrateAiModesV4(db)
        }
        if (oldVersion < 5) {
            migrateIdentityBrainV5(db)
        }
        if (oldVersion < 6) {
            // Flag existing messages for MIME re-parse.
            try {
                // The v6 step only records a pending flag in app_meta; a failure is swallowed so
                // the rest of the upgrade still runs.
                val cv = ContentValues().apply {
                    put("key", "mime_reparse_pending_v6")
                    put("value", "1")
                    put("updated_at", Instant.now().toString())
                }
                if (tableExists(db, "app_meta")) {
                    db.insertWithOnConflict("app_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                }
            } catch (_: Exception) {
            }
        }
        if (oldVersion < 7) {
            migrateRelayMailboxVerifiedV7(db)
        }
        if (oldVersion < 8) {
            migrateOutboxUncertainV8(db)
        }
        if (oldVersion < 9) {
            migrateRelayQueuedV9(db)
        }

        // Triggers are cleared before the index and the FTS attempt, so no trigger is left
        // pointing at a messages_fts that does not exist.
        dropOrphanFtsTriggers(db)
        ensureInboundDeliveryIdUniqueIndex(db)
        tryApplyFts(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // onOpen runs on every open, after any onCreate or onUpgrade. The column-adding migrations
        // are repeated here because each checks for its column first, making a repeat a no-op.
        applyCoreSchema(db)
        migrateIdentityBrainV5(db)
        migrateRelayMailboxVerifiedV7(db)
        migrateOutboxUncertainV8(db)
        migrateRelayQueuedV9(db)
        dropOrphanFtsTriggers(db)
        // The table rebuilds run only when their CHECK text is still old. The v3 rebuild drops the
        // FTS triggers, so FTS setup is attempted again right after it.
        if (!folderConstraintAllowsArchive(db)) {
            migrateMessagesFoldersV3(db)
            dropOrphanFtsTriggers(db)
            tryApplyFts(db)
        }
        if (!aiModesAllowDraftAndAuto(db)) {
            migrateAiModesV4(db)
        }
        ensureInboundDeliveryIdUniqueIndex(db)
        // The cache and the stored flag are reset from what sqlite_master holds now, replacing
        // whatever tryApplyFts set earlier in the same open.
        ftsAvailableCached = messagesFtsExists(db)
        persistFtsFlag(db, ftsAvailableCached == true)
    }

    /** Clears duplicate delivery_id values per account, then adds a partial UNIQUE index (NULL delivery_id duplicates are OK). */
    private fun ensureInboundDeliveryIdUniqueIndex(db: SQLiteDatabase) {
        // Keeps delivery_id only on the row with the smallest id (text order) in each (account_id,
        // delivery_id) group. For example, rows 'a', 'b' and 'c' sharing both values leave 'b' and
        // 'c' with NULL. This must run before the index below, because CREATE UNIQUE INDEX fails
        // if duplicates already exist.
        db.execSQL(
            "UPDATE messages SET delivery_id=NULL\n" +
                "WHERE delivery_id IS NOT NULL AND id NOT IN (\n" +
                "    SELECT MIN(id) FROM messages\n" +
                "    WHERE delivery_id IS NOT NULL\n" +
                "    GROUP BY account_id, delivery_id\n" +
                ")",
        )
        // The WHERE clause leaves NULL values out of the index, so the rows cleared above never
        // collide. IF NOT EXISTS lets each create, upgrade and open call this again.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS idx_messages_account_delivery_unique ON messages(account_id, delivery_id) WHERE delivery_id IS NOT NULL",
        )
    }

    /**
     * v9: adds relay_queued with default 0, so existing outbox rows read 0. The method does
     * nothing if the outbox table or the column is already present.
     */
    private fun migrateRelayQueuedV9(db: SQLiteDatabase) {
        if (!tableExists(db, "outbox")) return
        if (!columnExists(db, "outbox", "relay_queued")) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN relay_queued INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * v8: the same pattern as v9 for delivery_uncertain, and it is also rerun on every open.
     */
    private fun migrateOutboxUncertainV8(db: SQLiteDatabase) {
        if (!tableExists(db, "outbox")) return
        if (!columnExists(db, "outbox", "delivery_uncertain")) {
            db.execSQL("ALTER TABLE outbox ADD COLUMN delivery_uncertain INTEGER NOT NULL DEFAULT 0")
        }
    }

    /**
     * v7: adds the column, then backfills it. The backfill only turns 0 into 1, so rerunning it
     * from onOpen also marks identities whose accounts gained an unrevoked access token since the
     * last open. Backfill errors are ignored.
     */
    private fun migrateRelayMailboxVerifiedV7(db: SQLiteDatabase) {
        if (!tableExists(db, "identities")) return
        if (!columnExists(db, "identities", "relay_mailbox_verified")) {
            db.execSQL("ALTER TABLE identities ADD COLUMN relay_mailbox_verified INTEGER NOT NULL DEFAULT 0")
        }
        // Identities of accounts with an active access token are marked verified.
        try {
            db.execSQL(
                """
                UPDATE identities SET relay_mailbox_verified = 1
                WHERE relay_mailbox_verified = 0
                  AND account_id IN (
                    SELECT DISTINCT account_id FROM session_tokens
                    WHERE kind = 'access' AND revoked_at IS NULL
                  )
                """.trimIndent(),
            )
        } catch (_: Exception) {
        }
    }

    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1).equals(column, ignoreCase = true)) return true
            }
            false
        }

    /**
     * v5: both columns are nullable or carry a non-null default, which SQLite requires for ADD
     * COLUMN on a table that already holds rows.
     */
    private fun migrateIdentityBrainV5(db: SQLiteDatabase) {
        if (!tableExists(db, "identity_brain")) return
        if (!identityBrainHasColumn(db, "personalization_markdown")) {
            db.execSQL("ALTER TABLE identity_brain ADD COLUMN personalization_markdown TEXT")
        }
        if (!identityBrainHasColumn(db, "personalization_included")) {
            db.execSQL(
                "ALTER TABLE identity_brain ADD COLUMN personalization_included INTEGER NOT NULL DEFAULT 0",
            )
        }
    }

    /**
     * Same check as columnExists, fixed to identity_brain.
     */
    private fun identityBrainHasColumn(db: SQLiteDatabase, column: String): Boolean =
        db.rawQuery("PRAGMA table_info(identity_brain)", null).use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(1).equals(column, ignoreCase = true)) return true
            }
            false
        }

    /**
     * v4: copilot → draft, off|draft|auto only.
     * Rebuilds agent_policy / agent_runs in one transaction.
     */
    private fun migrateAiModesV4(db: SQLiteDatabase) {
        // Returns when both tables already accept 'auto', which makes the rerun from onOpen a
        // no-op after the first success.
        if (aiModesAllowDraftAndAuto(db)) return
        Log.i(TAG, "Migrating AI policy modes to draft|auto")
        db.execSQL("PRAGMA foreign_keys=OFF")
        db.beginTransaction()
        try {
            db.execSQL(
                """
                CREATE TABLE agent_policy_v4 (
                  identity_id TEXT PRIMARY KEY REFERENCES identities (id) ON DELETE CASCADE,
                  ai_enabled INTEGER NOT NULL DEFAULT 0 CHECK (ai_enabled IN (0, 1)),
                  mode TEXT NOT NULL DEFAULT 'off' CHECK (mode IN ('off', 'draft', 'auto')),
                  provider_kind TEXT,
                  provider_config_id TEXT,
                  require_payload_preview INTEGER NOT NULL DEFAULT 0 CHECK (require_payload_preview IN (0, 1)),
                  consent_version TEXT,
                  consented_at TEXT,
                  revoked_at TEXT,
                  prompt_template_version TEXT,
                  max_thread_chars INTEGER,
                  max_fts_snippets INTEGER,
                  max_snippet_chars INTEGER,
                  created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
                  updated_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
                )
                """.trimIndent(),
            )
            // The copy is positional, so the SELECT list must follow the column order of
            // agent_policy_v4. 'copilot' becomes 'draft' and every other mode is copied as is; a
            // mode outside off, draft and auto breaks the new CHECK and aborts the transaction.
            db.execSQL(
                """
                INSERT INTO agent_policy_v4
                SELECT identity_id, ai_enabled,
                       CASE mode WHEN 'copilot' THEN 'draft' ELSE mode END,
                       provider_kind, provider_config_id, require_payload_preview,
                       consent_version, consented_at, revoked_at,
                       prompt_template_version, max_thread_chars,
                       max_fts_snippets, max_snippet_chars, created_at, updated_at
                FROM agent_policy
                """.trimIndent(),
            )
            // The drop then the rename puts the new table under the old name. References from
            // other tables resolve by name.
            db.execSQL("DROP TABLE agent_policy")
            db.execSQL("ALTER TABLE agent_policy_v4 RENAME TO agent_policy")

            // Unlike agent_policy, the runs table allows only 'draft' or 'auto', so a stored run
            // with mode 'off' would fail the copy below.
            db.execSQL(
                """
                CREATE TABLE agent_runs_v4 (
                  run_id TEXT PRIMARY KEY,
                  identity_id TEXT NOT NULL REFERENCES identities (id) ON DELETE CASCADE,
                  account_id TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
                  thread_id TEXT,
                  mode TEXT NOT NULL DEFAULT 'draft' CHECK (mode IN ('draft', 'auto')),
                  status TEXT NOT NULL DEFAULT 'pending' CHECK (status IN ('pending', 'running', 'succeeded', 'failed', 'cancelled')),
                  provider_kind TEXT,
                  model TEXT,
                  prompt_template_version TEXT,
                  policy_snapshot_json TEXT,
                  tools_invoked_json TEXT,
                  payload_preview_json TEXT,
                  payload_truncated_flag INTEGER NOT NULL DEFAULT 0 CHECK (payload_truncated_flag IN (0, 1)),
                  payload_sha256 TEXT,
                  result_draft_id TEXT,
                  error_code TEXT,
                  error_message TEXT,
                  started_at TEXT,
                  ended_at TEXT,
                  latency_ms INTEGER,
                  tokens_in INTEGER,
                  tokens_out INTEGER,
                  user_confirmed_preview INTEGER CHECK (user_confirmed_preview IS NULL OR user_confirmed_preview IN (0, 1)),
                  created_at TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                INSERT INTO agent_runs_v4
                SELECT run_id, identity_id, account_id, thread_id,
                       CASE mode WHEN 'copilot' THEN 'draft' ELSE mode END,
                       status, provider_kind, model, prompt_template_version,
                       policy_snapshot_json, tools_invoked_json, payload_preview_json,
                       payload_truncated_flag, payload_sha256, result_draft_id,
                       error_code, error_message, started_at, ended_at, latency_ms,
                       tokens_in, tokens_out, user_confirmed_preview, created_at
                FROM agent_runs
                """.trimIndent(),
            )
            db.execSQL("DROP TABLE agent_runs")
            db.execSQL("ALTER TABLE agent_runs_v4 RENAME TO agent_runs")
            // The old table's indexes went with DROP TABLE, so they are recreated on the renamed
            // table.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_agent_runs_identity_created ON agent_runs (identity_id, created_at DESC)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_agent_runs_account_status ON agent_runs (account_id, status)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_agent_runs_thread ON agent_runs (thread_id) WHERE thread_id IS NOT NULL",
            )
            // There is no catch here: any failure skips this line, rolls the transaction back and
            // rethrows to the caller. The finally block still turns foreign keys back on.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.execSQL("PRAGMA foreign_keys=ON")
        }
    }

    /**
     * Reads each table's CREATE text from sqlite_master. A missing table counts as not migrated.
     * `return false` inside the use lambda returns from this function, and use still closes the
     * cursor.
     */
    private fun aiModesAllowDraftAndAuto(db: SQLiteDatabase): Boolean {
        for (table in listOf("agent_policy", "agent_runs")) {
            val sql = db.rawQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(table),
            ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else return false }
            // A plain substring test: CHECK (mode IN ('off', 'draft', 'auto')) passes, while text
            // that only lists 'copilot' does not.
            if (!sql.lowercase().contains("'auto'")) return false
        }
        return true
    }

    /** Rebuilds messages so the folder CHECK also allows archive and spam. */
    private fun migrateMessagesFoldersV3(db: SQLiteDatabase) {
        // The early return makes the call from onOpen a no-op once messages already allows
        // 'archive'.
        if (folderConstraintAllowsArchive(db)) return
        Log.i(TAG, "Migrating messages.folder CHECK → archive|spam")
        // The FTS triggers are dropped before the rebuild. They come back only when tryApplyFts
        // runs later: in onOpen just after this, and at the end of onUpgrade.
        for (name in FTS_TRIGGER_NAMES) {
            try {
                db.execSQL("DROP TRIGGER IF EXISTS $name")
            } catch (_: Exception) {
            }
        }
        db.execSQL("PRAGMA foreign_keys=OFF")
        db.beginTransaction()
        try {
            db.execSQL(
                """
                CREATE TABLE messages_v3 (
                  id                 TEXT PRIMARY KEY,
                  account_id         TEXT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
                  identity_id        TEXT REFERENCES identities (id) ON DELETE SET NULL,
                  folder             TEXT NOT NULL DEFAULT 'inbox'
                                       CHECK (folder IN ('inbox', 'sent', 'drafts', 'trash', 'outbox', 'archive', 'spam')),
                  thread_id          TEXT NOT NULL,
                  message_id_header  TEXT,
                  in_reply_to        TEXT,
                  references_header  TEXT,
                  from_addr          TEXT NOT NULL,
                  to_addrs           TEXT NOT NULL,
                  cc_addrs           TEXT,
                  bcc_addrs          TEXT,
                  reply_to           TEXT,
                  subject            TEXT,
                  snippet            TEXT,
                  body_text          TEXT,
                  body_html          TEXT,
                  raw_mime           BLOB,
                  is_read            INTEGER NOT NULL DEFAULT 0 CHECK (is_read IN (0, 1)),
                  is_starred         INTEGER NOT NULL DEFAULT 0 CHECK (is_starred IN (0, 1)),
                  is_answered        INTEGER NOT NULL DEFAULT 0 CHECK (is_answered IN (0, 1)),
                  has_attachments    INTEGER NOT NULL DEFAULT 0 CHECK (has_attachments IN (0, 1)),
                  delivery_id        TEXT,
                  sha256_hex         TEXT,
                  size_bytes         INTEGER NOT NULL DEFAULT 0,
                  received_at        TEXT,
                  sent_at            TEXT,
                  sort_at            TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
                  created_at         TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now')),
                  updated_at         TEXT NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ', 'now'))
                )
                """.trimIndent(),
            )
            // SELECT * copies by position, so the old messages table must have the same columns in
            // the same order. A count mismatch throws and is handled by the catch below.
            db.execSQL("INSERT INTO messages_v3 SELECT * FROM messages")
            db.execSQL("DROP TABLE messages")
            db.execSQL("ALTER TABLE messages_v3 RENAME TO messages")

            // The old indexes were dropped with the table. The unique delivery index is rebuilt
            // separately by ensureInboundDeliveryIdUniqueIndex.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_messages_account_folder_date ON messages (account_id, folder, sort_at DESC)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_messages_thread ON messages (account_id, thread_id, sort_at)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_messages_message_id_header ON messages (account_id, message_id_header)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_messages_delivery_id ON messages (delivery_id) WHERE delivery_id IS NOT NULL",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_messages_unread ON messages (account_id, folder, is_read) WHERE is_read = 0",
            )

            // Refills the full-text index from the rebuilt table so it matches the copied rows. A
            // failure here only logs and does not undo the folder migration.
            if (messagesFtsExists(db)) {
                try {
                    db.execSQL("DELETE FROM messages_fts")
                    db.execSQL(
                        """
                        INSERT INTO messages_fts (message_id, subject, snippet, body_text)
                        SELECT id, subject, snippet, body_text FROM messages
                        """.trimIndent(),
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "FTS rebuild after folder migration failed: ${e.message}")
                }
            }
            db.setTransactionSuccessful()
            Log.i(TAG, "messages.folder migration complete")
        } catch (e: Exception) {
            // Unlike migrateAiModesV4, the error is swallowed: the transaction ends unsuccessful
            // and rolls back, the old table stays, and the next onOpen finds the old CHECK and
            // tries again.
            Log.e(TAG, "messages.folder migration failed", e)
        } finally {
            db.endTransaction()
            db.execSQL("PRAGMA foreign_keys=ON")
        }
    }

    private fun folderConstraintAllowsArchive(db: SQLiteDatabase): Boolean {
        // With no messages table there is nothing to rebuild, so this reports true and the
        // migration is skipped.
        if (!tableExists(db, "messages")) return true
        val sql = db.rawQuery(
            "SELECT sql FROM sqlite_master WHERE type='table' AND name='messages'",
            null,
        ).use { c -> if (c.moveToFirst()) c.getString(0).orEmpty() else return true }
        // Substring test on the CREATE text: any occurrence of 'archive' counts as migrated.
        return sql.lowercase().contains("'archive'")
    }

    /** True when `messages_fts` exists (cached after the first check). */
    fun isFtsAvailable(): Boolean {
        // If the cache is empty, reading readableDatabase may itself open the database and run
        // onOpen, which fills the cache. The value is still looked up again here and stored.
        val cached = ftsAvailableCached
        if (cached != null) return cached
        val db = readableDatabase
        val available = messagesFtsExists(db)
        ftsAvailableCached = available
        return available
    }

    /**
     * The asset is sorted into FTS statements, which are left out here, plain CREATE INDEX
     * statements and everything else. The FTS filter comes first, so an index on the FTS table is
     * never treated as optional.
     */
    private fun applyCoreSchema(db: SQLiteDatabase) {
        val statements = loadSchemaStatements()
        val nonFts = statements.filterNot { isFtsStatement(it) }
        val coreNonIndex = nonFts.filterNot { isOptionalIndex(it) }
        val indexes = nonFts.filter { isOptionalIndex(it) }

        db.beginTransaction()
        try {
            // Core statements share one transaction. The first failure is rethrown as
            // IllegalStateException with the statement's first line, up to 120 characters, rolls
            // every core statement back and stops the open.
            for (sql in coreNonIndex) {
                val trimmed = sql.trim()
                if (trimmed.isEmpty()) continue
                try {
                    db.execSQL(trimmed)
                } catch (e: Exception) {
                    val preview = trimmed.lineSequence().firstOrNull().orEmpty().take(120)
                    throw IllegalStateException("core_schema_statement_failed:$preview", e)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Indexes run after the commit, each on its own, so one failing index only logs a warning
        // and leaves the tables and other indexes in place.
        for (sql in indexes) {
            val trimmed = sql.trim()
            if (trimmed.isEmpty()) continue
            try {
                db.execSQL(trimmed)
            } catch (e: Exception) {
                Log.w(TAG, "optional index skipped: ${trimmed.lineSequence().firstOrNull().orEmpty()}", e)
            }
        }
    }

    private fun tryApplyFts(db: SQLiteDatabase) {
        // An asset with no FTS statements counts as no full-text support, and that is recorded at
        // once.
        val ftsStatements = loadSchemaStatements().filter { isFtsStatement(it) }
        if (ftsStatements.isEmpty()) {
            ftsAvailableCached = false
            persistFtsFlag(db, false)
            return
        }
        // All FTS statements share one transaction, so one failure (for example, no FTS5 module)
        // undoes every one of them: the table is dropped here and its triggers just after.
        db.beginTransaction()
        try {
            for (sql in ftsStatements) {
                val trimmed = sql.trim()
                if (trimmed.isEmpty()) continue
                db.execSQL(trimmed)
            }
            db.setTransactionSuccessful()
            ftsAvailableCached = true
            Log.i(TAG, "FTS5 messages_fts ready")
        } catch (e: Exception) {
            ftsAvailableCached = false
            Log.w(TAG, "FTS5 unavailable; mailbox continues without full-text index (LIKE search)", e)
            // Inside the helper's onCreate/onUpgrade transaction an unsuccessful end would roll back
            // the whole create or upgrade, so what did run is dropped here and the end succeeds.
            runCatching { db.execSQL("DROP TABLE IF EXISTS messages_fts") }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The stored flag always ends up matching the cache, so the app_meta value follows the
        // outcome of this attempt.
        if (ftsAvailableCached != true) {
            dropOrphanFtsTriggers(db)
            persistFtsFlag(db, false)
        } else {
            persistFtsFlag(db, true)
        }
    }

    /**
     * The asset is read and split again on every call, with no caching. applyCoreSchema and
     * tryApplyFts each call it.
     */
    private fun loadSchemaStatements(): List<String> {
        val raw = appContext.assets.open(SCHEMA_ASSET).use { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
        }
        return splitSql(raw)
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique constraint is replaced instead of
     * raising an error. Any failure, including a missing app_meta, is logged at debug level and
     * never fails the open.
     */
    private fun persistFtsFlag(db: SQLiteDatabase, available: Boolean) {
        try {
            if (!tableExists(db, "app_meta")) return
            val cv = ContentValues().apply {
                put("key", META_FTS_AVAILABLE)
                put("value", if (available) "1" else "0")
                put("updated_at", Instant.now().toString())
            }
            db.insertWithOnConflict("app_meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            Log.d(TAG, "Could not persist fts_available meta: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "ShipBox.AppDatabase"
        private const val SCHEMA_ASSET = "sqlite-app-schema.sql"
        private const val META_FTS_AVAILABLE = "fts_available"

        const val DB_NAME = "shipbox_mailbox.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion. A new step needs both this bump and a matching `oldVersion < n` block.
         */
        const val DB_VERSION = 9

        /**
         * Volatile so the lock-free first read in get sees a fully built instance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Used both by the v3 rebuild and by orphan cleanup. These names must match the triggers
         * the schema asset creates, or those triggers are not dropped.
         */
        private val FTS_TRIGGER_NAMES =
            listOf("messages_fts_ai", "messages_fts_ad", "messages_fts_au")

        /** Opens the writable database once; a failure is logged and existing storage is kept. */
        fun prewarm(context: Context) {
            // Reading writableDatabase forces create, upgrade and open to run now. Errors are only
            // logged, nothing is deleted, and the next access tries again.
            try {
                get(context).writableDatabase
            } catch (e: Exception) {
                Log.e(TAG, "initial mailbox database open failed; existing storage preserved", e)
            }
        }

        /** Closes the instance and deletes the database file and the attachments directory. */
        fun reset(context: Context) {
            // Uses the same lock as the slow path of get, so no new instance can be built between
            // the close and the file deletion.
            synchronized(this) {
                instance?.close()
                instance = null
                // Context.deleteDatabase removes the database file together with its journal
                // files.
                context.applicationContext.deleteDatabase(DB_NAME)
                val attachmentRoot = File(context.applicationContext.filesDir, "attachments")
                if (attachmentRoot.exists()) attachmentRoot.deleteRecursively()
            }
        }

        /**
         * Double-checked locking: the lock is taken only while instance is null. Building the
         * helper does not open the database; SQLiteOpenHelper opens it on first access.
         */
        fun get(context: Context): AppDatabase {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                return AppDatabase(context).also { instance = it }
            }
        }

        fun isOptionalIndex(sql: String): Boolean {
            val t = sql.trimStart().uppercase()
            // Only statements that begin with CREATE INDEX count. "CREATE UNIQUE INDEX …" does not
            // match, so unique indexes in the asset are core statements and must succeed.
            return t.startsWith("CREATE INDEX")
        }

        fun isFtsStatement(sql: String): Boolean {
            val upper = sql.uppercase()
            // Matches anywhere in the text. For example, "CREATE TRIGGER messages_fts_ai AFTER
            // INSERT ON messages …" contains MESSAGES_FTS and is filed as FTS.
            return "FTS5" in upper || "MESSAGES_FTS" in upper
        }

        /**
         * The name must match exactly, so FTS5's own tables with longer names such as
         * messages_fts_data do not count.
         */
        fun messagesFtsExists(db: SQLiteDatabase): Boolean =
            db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE name=? LIMIT 1",
                arrayOf("messages_fts"),
            ).use { c -> c.moveToFirst() }

        /**
         * Views count too, so a view with the given name also yields true.
         */
        fun tableExists(db: SQLiteDatabase, name: String): Boolean =
            db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type IN ('table','view') AND name=? LIMIT 1",
                arrayOf(name),
            ).use { c -> c.moveToFirst() }

        /** Remove FTS triggers if messages_fts was never created (non-FTS5 SQLite builds). */
        fun dropOrphanFtsTriggers(db: SQLiteDatabase) {
            // When the table exists, its triggers stay because they keep it in step with messages.
            if (messagesFtsExists(db)) return
            for (name in FTS_TRIGGER_NAMES) {
                try {
                    db.execSQL("DROP TRIGGER IF EXISTS $name")
                } catch (e: Exception) {
                    Log.d(TAG, "drop trigger $name: ${e.message}")
                }
            }
        }

        /**
         * Splits the asset into executable statements, respecting CREATE TRIGGER … END; blocks
         * that contain semicolons inside the trigger body.
         */
        fun splitSql(sql: String): List<String> {
            // Removes "--" comments line by line. A line that starts with -- becomes empty;
            // otherwise the text from the first -- is cut, so "a TEXT, -- note" becomes "a TEXT,
            // ". The cut also applies to a -- inside a quoted string.
            val stripped = sql
                .lines()
                .map { line ->
                    val idx = line.indexOf("--")
                    when {
                        idx >= 0 && (line.trimStart().startsWith("--").not()) ->
                            line.substring(0, idx)
                        line.trimStart().startsWith("--") -> ""
                        else -> line
                    }
                }
                .joinToString("\n")

            val statements = mutableListOf<String>()
            val buffer = StringBuilder()
            // Inside a trigger, lines ending in ';' do not close the statement; only a line that
            // is exactly END; or END does. For example, CREATE TRIGGER … BEGIN, then INSERT …;,
            // then END; yield one statement whose inner semicolons stay.
            var inTrigger = false

            for (line in stripped.split("\n")) {
                val trimmed = line.trim()
                if (trimmed.uppercase().startsWith("CREATE TRIGGER")) {
                    inTrigger = true
                }
                buffer.append(line).append('\n')

                when {
                    inTrigger && (trimmed.equals("END;", ignoreCase = true) ||
                        trimmed.equals("END", ignoreCase = true)) -> {
                        statements.add(buffer.toString().trim().removeSuffix(";"))
                        buffer.clear()
                        inTrigger = false
                    }
                    // Outside triggers a statement ends only at a line ending in ';', so "A; B;"
                    // on one line stays a single entry, "A; B".
                    !inTrigger && trimmed.endsWith(";") -> {
                        statements.add(buffer.toString().trim().removeSuffix(";"))
                        buffer.clear()
                    }
                }
            }

            // A last statement with no closing semicolon is kept rather than dropped.
            val tail = buffer.toString().trim()
            if (tail.isNotEmpty()) {
                statements.add(tail.removeSuffix(";"))
            }
            // Removes blank entries, such as the empty string left by a lone ";" line.
            return statements.filter { it.isNotBlank() }
        }
    }
}
