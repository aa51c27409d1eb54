/*
 * Manages sending identities and permanent message deletion, using a SQLite database reached
 * through db() and attachment files under filesDir(). All identity lookups select the same column
 * list and decode rows with identityFromCursor. Writes re-read the row through getIdentity, so
 * callers get the stored state. The default flag is cleared with clearDefaultFlags before a new
 * one is set. Trash cleanup sends every removal through deleteMessagePermanently, then
 * sweepOrphanAttachmentDirs removes per-message attachment folders that no longer match a message
 * row.
 */
package mail.shipbox.app.data

import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.TimeUtc
import java.io.File

class MailRepository {

    fun getDefaultIdentity(accountId: String): IdentityRow? {
        // Sorting by is_default DESC puts a flagged row first. If no row is flagged, the
        // alphabetically first email wins, so "ann@d" beats "bob@d". Null is returned only when
        // the account has no identities.
        db().rawQuery(
            """
            SELECT id, account_id, email, display_name, is_default, signature_text,
                   COALESCE(relay_mailbox_verified, 0)
            FROM identities WHERE account_id=? ORDER BY is_default DESC, email ASC LIMIT 1
            """.trimIndent(),
            arrayOf(accountId),
        ).use { c ->
            if (c.moveToFirst()) return identityFromCursor(c)
        }
        return null
    }

    fun getIdentity(identityId: String): IdentityRow? {
        db().rawQuery(
            """
            SELECT id, account_id, email, display_name, is_default, signature_text,
                   COALESCE(relay_mailbox_verified, 0)
            FROM identities WHERE id=?
            """.trimIndent(),
            arrayOf(identityId),
        ).use { c ->
            if (c.moveToFirst()) return identityFromCursor(c)
        }
        return null
    }

    fun listIdentities(accountId: String): List<IdentityRow> {
        val out = ArrayList<IdentityRow>()
        db().rawQuery(
            """
            SELECT id, account_id, email, display_name, is_default, signature_text,
                   COALESCE(relay_mailbox_verified, 0)
            FROM identities WHERE account_id=?
            ORDER BY is_default DESC, email ASC
            """.trimIndent(),
            arrayOf(accountId),
        ).use { c -> while (c.moveToNext()) out.add(identityFromCursor(c)) }
        return out
    }

    fun countIdentities(accountId: String): Int {
        db().rawQuery(
            "SELECT COUNT(*) FROM identities WHERE account_id=?",
            arrayOf(accountId),
        ).use { c ->
            if (c.moveToFirst()) return c.getInt(0)
        }
        return 0
    }

    fun findIdentityByEmail(accountId: String, email: String): IdentityRow? {
        // The input is trimmed and compared with COLLATE NOCASE, so " Bob@D" finds a stored
        // "bob@d".
        val e = email.trim()
        db().rawQuery(
            """
            SELECT id, account_id, email, display_name, is_default, signature_text,
                   COALESCE(relay_mailbox_verified, 0)
            FROM identities WHERE account_id=? AND email=? COLLATE NOCASE LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, e),
        ).use { c ->
            if (c.moveToFirst()) return identityFromCursor(c)
        }
        return null
    }

    fun addIdentity(
        accountId: String,
        emailRaw: String,
        displayName: String? = null,
        makeDefault: Boolean = false,
    ): IdentityRow {
        val account = getAccount(accountId) ?: throw IllegalArgumentException("account_not_found")
        val email = emailRaw.trim().lowercase()
        require(email.contains("@")) { "invalid_email" }
        val localPart = email.substringBefore("@")
        val domainPart = email.substringAfter("@")
        require(localPart.isNotBlank() && domainPart.isNotBlank()) { "invalid_email" }
        // The address must belong to the account's own domain, compared without regard to case.
        require(domainPart.equals(account.domain, ignoreCase = true)) { "domain_mismatch" }
        // Duplicates are checked with findIdentityByEmailAny, not with the per-account
        // findIdentityByEmail.
        val existing = findIdentityByEmailAny(email)
        require(existing == null) { "duplicate_email" }

        val nowIso = TimeUtc.now()
        val newId = Ids.identity()
        if (makeDefault) {
            clearDefaultFlags(accountId)
        }
        // The count runs before the insert, so an account's first identity always becomes the
        // default even when makeDefault is false.
        val effectiveDefault = makeDefault || countIdentities(accountId) == 0
        db().insertOrThrow(
            "identities",
            null,
            android.content.ContentValues().apply {
                put("id", newId)
                put("account_id", accountId)
                put("email", email)
                put("display_name", displayName?.trim()?.ifBlank { null } ?: localPart)
                put("is_default", if (effectiveDefault) 1 else 0)
                put("created_at", nowIso)
                put("updated_at", nowIso)
            },
        )
        // insertOrThrow throws on failure, so reaching this line means the row exists.
        return getIdentity(newId)!!
    }

    fun setDefaultIdentity(accountId: String, identityId: String) {
        val row = getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        require(row.accountId == accountId) { "identity_account_mismatch" }
        val nowIso = TimeUtc.now()
        // Flags are cleared before this row is set. Reversing the order would also clear the flag
        // just written.
        clearDefaultFlags(accountId)
        db().update(
            "identities",
            android.content.ContentValues().apply {
                put("is_default", 1)
                put("updated_at", nowIso)
            },
            "id=?",
            arrayOf(identityId),
        )
    }

    fun updateIdentityDisplayName(identityId: String, displayName: String): IdentityRow {
        // This line only checks that the row exists; a missing id throws before any update runs.
        getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        val dn = displayName.trim()
        require(dn.isNotEmpty()) { "invalid_display_name" }
        db().update(
            "identities",
            android.content.ContentValues().apply {
                put("display_name", dn)
                put("updated_at", TimeUtc.now())
            },
            "id=?",
            arrayOf(identityId),
        )
        return getIdentity(identityId)!!
    }

    /**
     * The identity is picked in this order: an identity named in To or Cc, then one matching
     * mailbox, then the default, then the first in listIdentities order. Only identities whose
     * agent policy allowsCopilot are considered.
     */
    fun identityForInbound(accountId: String, message: MessageRow, mailbox: String?): IdentityRow? {
        val identities = listIdentities(accountId)
        if (identities.isEmpty()) return null
        // Identities with no policy row are dropped. If none remain, the method returns null.
        val policed = identities.filter { row ->
            val policy = getAgentPolicy(row.id) ?: return@filter false
            policy.allowsCopilot()
        }
        if (policed.isEmpty()) return null
        val recipients = parseAddressList(message.toAddrs) + parseAddressList(message.ccAddrs)
        for (row in policed) {
            // Identities are tried in default-first, then email order, so the first of them named
            // in the recipients wins, whatever the order of the addresses in the message.
            if (recipients.any { it.equals(row.email, ignoreCase = true) }) return row
        }
        val box = mailbox?.trim()
        if (!box.isNullOrEmpty()) {
            policed.firstOrNull { it.email.equals(box, ignoreCase = true) }?.let { return it }
        }
        // The firstOrNull fallback is needed because the filter can drop the flagged default,
        // leaving none flagged.
        return policed.firstOrNull { it.isDefault } ?: policed.first()
    }

    /** Permanently delete a message, its local attachment files, and any queued outbound for it. */
    fun deleteMessagePermanently(messageId: String): Boolean {
        // Each file delete is wrapped in runCatching, so one failing file does not stop removal of
        // the rows.
        listAttachments(messageId).forEach { a ->
            runCatching { attachmentFile(a.storagePath).delete() }
        }
        // The message's own attachments/<id> folder is also removed when it exists as a directory.
        File(filesDir(), "attachments/$messageId").takeIf(File::isDirectory)?.deleteRecursively()
        db().delete("outbox", "draft_message_id=?", arrayOf(messageId))
        // Outbox rows are deleted whatever happens. True is returned only if a messages row with
        // this id actually existed.
        return db().delete("messages", "id=?", arrayOf(messageId)) > 0
    }

    /**
     * Permanently delete every message still in the trash folder for the given identity.
     * Returns the number of rows removed.
     */
    fun emptyTrash(accountId: String, identityId: String): Int {
        // The ids are collected first, so that deletions do not happen while the query cursor is
        // open.
        val ids = listMessageIds(accountId, identityId, "trash")
        var removed = 0
        for (id in ids) {
            if (deleteMessagePermanently(id)) removed += 1
        }
        // The sweep runs once after the loop and catches folders that the per-message deletes left
        // behind.
        sweepOrphanAttachmentDirs()
        return removed
    }

    fun listMessageIds(accountId: String, identityId: String, folder: String): List<String> {
        val out = ArrayList<String>()
        db().rawQuery(
            "SELECT id FROM messages WHERE account_id=? AND identity_id=? AND folder=?",
            arrayOf(accountId, identityId, folder),
        ).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    fun countMessages(accountId: String, identityId: String, folder: String): Int {
        db().rawQuery(
            "SELECT COUNT(*) FROM messages WHERE account_id=? AND identity_id=? AND folder=?",
            arrayOf(accountId, identityId, folder),
        ).use { c ->
            if (c.moveToFirst()) return c.getInt(0)
        }
        return 0
    }

    /**
     * Remove trash rows whose [updated_at] is older than [days] (messages untouched while in trash).
     */
    fun purgeTrashOlderThan(accountId: String, identityId: String, days: Int = 30): Int {
        // With the default of 30 days, only trash rows whose updated_at sorts before the value
        // from TimeUtc.daysAgo(30) are selected.
        val cutoffIso = TimeUtc.daysAgo(days)
        val ids = ArrayList<String>()
        db().rawQuery(
            "SELECT id FROM messages WHERE account_id=? AND identity_id=? AND folder=? AND updated_at < ?",
            arrayOf(accountId, identityId, "trash", cutoffIso),
        ).use { c -> while (c.moveToNext()) ids.add(c.getString(0)) }
        var removed = 0
        for (id in ids) {
            if (deleteMessagePermanently(id)) removed += 1
        }
        sweepOrphanAttachmentDirs()
        return removed
    }

    /**
     * Removes leftover per-message folders for messages that no longer exist.
     * Does not touch [attachments/pending].
     */
    fun sweepOrphanAttachmentDirs() {
        val base = File(filesDir(), "attachments")
        // listFiles returns null when the attachments folder is missing or unreadable, and then
        // there is nothing to sweep.
        val entries = base.listFiles() ?: return
        for (dir in entries) {
            // Plain files and the pending folder are never removed here.
            if (!dir.isDirectory || dir.name == "pending") continue
            // Each folder's name is treated as a message id. A folder is deleted when no messages
            // row has that id.
            val stillPresent = db().rawQuery(
                "SELECT 1 FROM messages WHERE id=?",
                arrayOf(dir.name),
            ).use { it.moveToFirst() }
            if (!stillPresent) dir.deleteRecursively()
        }
    }

    fun maybePurgeTrash(accountId: String?, identityId: String?, purgeAuto: Boolean): Int {
        // A null or blank account or identity returns 0 without touching the database or files.
        if (accountId.isNullOrBlank() || identityId.isNullOrBlank()) return 0
        return try {
            var n = 0
            // When purgeAuto is false, only the orphan sweep runs.
            if (purgeAuto) n += purgeTrashOlderThan(accountId, identityId)
            sweepOrphanAttachmentDirs()
            n
        } catch (_: Exception) {
            0
        }
    }
}
