/*
 * Stores and reads accounts, sender identities, session tokens and messages in the SQLite database
 * behind MailDbHelper, with each method running its own query on the writable database. Every
 * message read selects the same column list in the same order, so messageFromCursor can map
 * columns by position. The body-repair path (repairEncodedBody and reparseSuspiciousBodies)
 * re-parses the stored raw_mime through reparseAndPersist and writes the fresh body fields back.
 * Account deletion removes the account's messages one by one, then the account row, then calls
 * sweepOrphanAttachmentDirs. Access tokens found stored as plaintext are re-encrypted when they
 * are read.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MimeParse
import mail.shipbox.app.util.MimeTextiness
import mail.shipbox.app.util.SnippetPreview
import mail.shipbox.app.util.TimeUtc

class MailRepository(private val ctx: Context) {
  private val dbh = MailDbHelper(ctx)

  /**
   * Each call fetches the helper's writable database again rather than holding one reference
   * across methods.
   */
  private fun db(): SQLiteDatabase = dbh.writableDatabase

  private fun ensurePrimaryIdentity(
    accountId: String,
    email: String,
    displayName: String,
  ) {
    // The address is trimmed and lowercased before both the lookup and the insert, and the lookup
    // is NOCASE across all accounts, so an address already held by any account stops the insert.
    val addr = email.trim().lowercase()
    if (findIdentityByEmailAny(addr) != null) return
    val now = TimeUtc.now()
    val cv = ContentValues().apply {
      put("id", Ids.identity())
      put("account_id", accountId)
      put("email", addr)
      put("display_name", displayName)
      // Only the account's first identity becomes the default (1); every later one is stored with
      // 0.
      put("is_default", if (listIdentities(accountId).isEmpty()) 1 else 0)
      put("created_at", now)
      put("updated_at", now)
    }
    // insertOrThrow raises on a constraint failure instead of returning -1, so the failure reaches
    // the caller.
    db().insertOrThrow("identities", null, cv)
  }

  /**
   * Matches case-insensitively across every account and returns the first hit; a null
   * relay_mailbox_verified is read as 0.
   */
  fun findIdentityByEmailAny(email: String): IdentityRow? {
    val db = db()
    db.rawQuery(
      """
      SELECT id, account_id, email, display_name, is_default, signature_text,
             COALESCE(relay_mailbox_verified, 0)
      FROM identities WHERE email=? COLLATE NOCASE LIMIT 1
      """.trimIndent(),
      arrayOf(email.trim()),
    ).use { c ->
      if (c.moveToFirst()) return identityFromCursor(c)
    }
    return null
  }

  fun deleteAccount(accountId: String): Boolean {
    val messageIds = mutableListOf<String>()
    // Ids are gathered and the cursor closed before any row is deleted.
    db().rawQuery("SELECT id FROM messages WHERE account_id=?", arrayOf(accountId)).use { c ->
      while (c.moveToNext()) messageIds.add(c.getString(0))
    }
    // runCatching keeps one failing message from stopping the others or the account delete.
    for (mid in messageIds) {
      runCatching { deleteMessagePermanently(mid) }
    }
    // True only if an account row was removed; an unknown id gives false, and the sweep still
    // runs.
    val ok = db().delete("accounts", "id=?", arrayOf(accountId)) > 0
    sweepOrphanAttachmentDirs()
    return ok
  }

  fun listIdentityIds(accountId: String): List<String> = listIdentities(accountId).map { it.id }

  fun listLlmSecretRefs(accountId: String): List<String> {
    // A set drops refs repeated across identity-level and account-level provider configs, and
    // blank refs are skipped.
    val out = mutableSetOf<String>()
    for (ident in listIdentities(accountId)) {
      for (cfg in listLlmProviders(identityId = ident.id)) {
        if (cfg.secretRef.isNotBlank()) out.add(cfg.secretRef)
      }
    }
    for (cfg in listLlmProviders(accountId = accountId)) {
      if (cfg.secretRef.isNotBlank()) out.add(cfg.secretRef)
    }
    return out.toList()
  }

  fun getAccessToken(accountId: String): String? {
    val db = db()
    // Only the newest access token that has not been revoked is considered.
    db.rawQuery(
      """
      SELECT token_ciphertext FROM session_tokens
      WHERE account_id=? AND kind='access' AND revoked_at IS NULL
      ORDER BY created_at DESC
      LIMIT 1
      """.trimIndent(),
      arrayOf(accountId),
    ).use { c ->
      if (!c.moveToFirst()) return null
      val blob = c.getBlob(0) ?: return null
      if (blob.isEmpty()) return null
      // A null from decrypt is taken to mean the blob holds plaintext rather than ciphertext.
      DeviceCrypto.decrypt(blob)?.let { return it }
      // Stored as plaintext: re-encrypt in place, best effort.
      val legacy = String(blob, Charsets.UTF_8)
      try {
        // The update rewrites every access-token row of the account, not just the one read, and
        // any failure is ignored so the plaintext is still returned.
        db.update(
          "session_tokens",
          ContentValues().apply { put("token_ciphertext", DeviceCrypto.encrypt(legacy)) },
          "account_id=? AND kind='access'",
          arrayOf(accountId),
        )
      } catch (_: Exception) {
      }
      return legacy
    }
  }

  /**
   * Columns are read by position in the caller's SELECT order; a null mailbox falls back to local
   * part, "@" and relay domain, and a null status reads as "pending".
   */
  private fun accountFromCursor(c: Cursor): Account = Account(
    id = c.getString(0),
    relayDomain = c.getString(1),
    localPart = c.getString(2),
    displayName = c.getString(3),
    relayMailbox = c.getString(4) ?: "${c.getString(2)}@${c.getString(1)}",
    providerKind = c.getString(5),
    providerRef = c.getString(6),
    status = c.getString(7) ?: "pending",
  )

  /**
   * Sorting on is_default DESC puts the default first; with no default some other identity of the
   * account is returned, and null only when it has none.
   */
  fun defaultIdentityId(accountId: String): String? {
    val db = db()
    db.rawQuery(
      "SELECT id FROM identities WHERE account_id=? ORDER BY is_default DESC LIMIT 1",
      arrayOf(accountId),
    ).use { c ->
      if (c.moveToFirst()) return c.getString(0)
    }
    return null
  }

  fun listMessages(
    accountId: String,
    identityId: String,
    folder: String = "inbox",
    limit: Int = 200,
  ): List<MessageRow> {
    val out = mutableListOf<MessageRow>()
    // The limit is bound as a string because rawQuery binds only string arguments; rows come
    // newest sort_at first.
    db().rawQuery(
      """
      SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
             body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
             received_at, sent_at, sort_at, message_id_header, has_attachments,
             in_reply_to, references_header, cc_addrs, identity_id
      FROM messages
      WHERE account_id=? AND identity_id=? AND folder=?
      ORDER BY sort_at DESC
      LIMIT ?
      """.trimIndent(),
      arrayOf(accountId, identityId, folder, limit.toString()),
    ).use { c ->
      while (c.moveToNext()) out.add(messageFromCursor(c))
    }
    return out
  }

  fun getMessage(id: String): MessageRow? {
    db().rawQuery(
      """
      SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
             body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
             received_at, sent_at, sort_at, message_id_header, has_attachments,
             in_reply_to, references_header, cc_addrs, identity_id
      FROM messages WHERE id=?
      """.trimIndent(),
      arrayOf(id),
    ).use { c ->
      return if (c.moveToFirst()) messageFromCursor(c) else null
    }
  }

  /** Re-extract MIME from raw_mime if persisted body text/html still looks wrong. */
  fun repairEncodedBody(row: MessageRow): MessageRow {
    // && binds tighter than ||, so repair runs when both bodies are blank or any single check
    // fires; the snippet is tested for encoding only when bodyText is null.
    val needsRepair =
      row.bodyText.isNullOrBlank() && row.bodyHtml.isNullOrBlank() ||
        MimeTextiness.looksLikeSuspiciousPersisted(row.bodyText) ||
        MimeTextiness.looksLikeSuspiciousPersisted(row.snippet) ||
        MimeTextiness.looksLikeSuspiciousPersisted(row.bodyHtml) ||
        looksLikeEncodedBody(row.bodyText ?: row.snippet) ||
        looksLikeEncodedBody(row.bodyHtml)
    if (!needsRepair) return row
    // Falls back to the unchanged row when raw_mime is missing or parsing fails.
    return reparseAndPersist(row) ?: row
  }

  fun reparseSuspiciousBodies(): Int {
    var n = 0
    // Scans only rows that still hold raw_mime; n counts rows actually rewritten.
    db().rawQuery(
      """
      SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
             body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
             received_at, sent_at, sort_at, message_id_header, has_attachments,
             in_reply_to, references_header, cc_addrs, identity_id
      FROM messages
      WHERE raw_mime IS NOT NULL
      """.trimIndent(),
      null,
    ).use { c ->
      while (c.moveToNext()) {
        val row = messageFromCursor(c)
        val empty = row.bodyText.isNullOrBlank() && row.bodyHtml.isNullOrBlank()
        val suspicious =
          MimeTextiness.looksLikeSuspiciousPersisted(row.bodyText) ||
            MimeTextiness.looksLikeSuspiciousPersisted(row.snippet) ||
            MimeTextiness.looksLikeSuspiciousPersisted(row.bodyHtml) ||
            looksLikeEncodedBody(row.bodyText ?: row.snippet) ||
            looksLikeEncodedBody(row.bodyHtml)
        if (empty || suspicious) {
          // reparseAndPersist runs its own query and update while this cursor is still open.
          if (reparseAndPersist(row) != null) n++
        }
      }
    }
    return n
  }

  /** Re-parse raw MIME bytes and persist body fields. Returns updated row or null. */
  private fun reparseAndPersist(row: MessageRow): MessageRow? {
    // Returns null when the row is gone or raw_mime is null.
    val raw = db().rawQuery(
      "SELECT raw_mime FROM messages WHERE id=?",
      arrayOf(row.id),
    ).use { c ->
      if (c.moveToFirst()) c.getBlob(0) else return null
    } ?: return null
    // A parse failure leaves the stored row untouched.
    val parsed = try {
      MimeParse.parse(raw)
    } catch (_: Exception) {
      return null
    }
    val body = parsed.bodyText
    val snippet = parsed.snippet
    // All three body fields are overwritten together, even when the parser yields null for one of
    // them.
    db().update(
      "messages",
      ContentValues().apply {
        put("body_text", body)
        put("body_html", parsed.bodyHtml)
        put("snippet", snippet)
        put("updated_at", TimeUtc.now())
      },
      "id=?",
      arrayOf(row.id),
    )
    // The returned snippet is the parser's raw value, not one passed through SnippetPreview as
    // messageFromCursor does.
    return row.copy(bodyText = body, bodyHtml = parsed.bodyHtml, snippet = snippet)
  }

  /**
   * The snippet is rebuilt by SnippetPreview from body text, stored snippet, subject and HTML; the
   * columnCount guards let a shorter SELECT map with false or null for the trailing fields.
   */
  private fun messageFromCursor(c: Cursor): MessageRow = MessageRow(
    id = c.getString(0),
    accountId = c.getString(1),
    folder = c.getString(2),
    threadId = c.getString(3),
    fromAddr = c.getString(4),
    toAddrs = c.getString(5),
    subject = c.getString(6),
    snippet = SnippetPreview.of(
      bodyText = c.getString(8),
      snippet = c.getString(7),
      subject = c.getString(6),
      bodyHtml = c.getString(9),
    ),
    bodyText = c.getString(8),
    bodyHtml = c.getString(9),
    isRead = c.getInt(10) == 1,
    isStarred = c.getInt(11) == 1,
    deliveryId = c.getString(12),
    sha256Hex = c.getString(13),
    sizeBytes = c.getLong(14),
    receivedAt = c.getString(15),
    sentAt = c.getString(16),
    sortAt = c.getString(17),
    messageIdHeader = c.getString(18),
    hasAttachments = c.columnCount > 19 && c.getInt(19) == 1,
    inReplyTo = if (c.columnCount > 20) c.getString(20) else null,
    referencesHeader = if (c.columnCount > 21) c.getString(21) else null,
    ccAddrs = if (c.columnCount > 22) c.getString(22) else null,
    identityId = if (c.columnCount > 23) c.getString(23) else null,
  )

  /**
   * Stores 1 or 0 and bumps updated_at; an unknown id updates no rows.
   */
  fun markRead(
    messageId: String,
    read: Boolean = true,
  ) {
    db().update(
      "messages",
      ContentValues().apply {
        put("is_read", if (read) 1 else 0)
        put("updated_at", TimeUtc.now())
      },
      "id=?",
      arrayOf(messageId),
    )
  }

  companion object {
    /** True when body still looks like undecoded MIME (re-run extraction on load). */
    fun looksLikeEncodedBody(text: String?): Boolean {
      // Any MIME header name, "=3D", a boundary parameter or an encoding name counts as undecoded;
      // for example "a=3Db" gives true, while "base64" alone needs "..." as well.
      if (text.isNullOrBlank()) return false
      if (text.contains("Content-Type:", ignoreCase = true)) return true
      if (text.contains("Content-Transfer-Encoding:", ignoreCase = true)) return true
      if (text.contains("Content-Disposition:", ignoreCase = true)) return true
      if (text.contains("=3D")) return true
      if (text.contains("boundary=")) return true
      if (text.contains("quoted-printable", ignoreCase = true)) return true
      if (text.contains("base64", ignoreCase = true) && text.contains("...")) return true
      // Only the first 12 lines are scanned, and a From: or To: line must have whitespace and text
      // after the colon to match the whole-line regex.
      val lines = text.lineSequence().take(12).toList()
      if (lines.any { it.matches(Regex("(?i)^From:\\s+.+")) }) return true
      if (lines.any { it.matches(Regex("(?i)^To:\\s+.+")) }) return true
      return false
    }
  }
}
