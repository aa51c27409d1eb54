/*
 * Stores mail accounts, their sending identities and per-account node status in the app's SQLite
 * database, and resolves attachment paths under the app's private files directory. ensureAccount
 * decides between reusing an account with the same email, attaching the mailbox to an account on
 * the same domain, or inserting a new account with a default identity and a node_status row. The
 * listing helpers repair the table before they read it: consolidateDuplicateDomains folds accounts
 * that share a domain into one anchor, and consolidateDuplicateEmails removes identity rows that
 * share an address. Every query goes through the writable database from AppDatabase.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import androidx.core.database.sqlite.transaction
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MarkdownHtml
import mail.shipbox.app.util.MimeParse
import mail.shipbox.app.util.MimeTextiness
import mail.shipbox.app.util.SnippetPreview
import mail.shipbox.app.util.TimeUtc
import org.json.JSONArray

class MailRepository(context: Context) {
  companion object {
    /**
     * 5242880 is 5 × 1024 × 1024, so the limit is 5 MiB.
     */
    const val MAX_ATTACHMENTS_BYTES = 5242880L
    /**
     * 10485760 is 10 × 1024 × 1024, so the limit is 10 MiB.
     */
    const val MAX_INBOUND_ATTACHMENT_BYTES = 10485760L
    private const val TAG = "ShipBox.MailRepository"
    /**
     * This is the single list of accepted provider kinds, checked by both `upsertLlmProvider`
     * and `saveCopilotConfiguration`.
     */
    private val SUPPORTED_LLM_KINDS = setOf("xai", "openai_compatible")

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

        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02x".format(it) }

        fun parseAddressList(raw: String?): List<String> {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return emptyList()
            if (text.startsWith("[")) {
                return try {
                    val array = JSONArray(text)
                    buildList {
                        for (i in 0 until array.length()) {
                            extractEmail(array.optString(i).trim())?.let { add(it) }
                        }
                    }
                } catch (e: Exception) { emptyList() }
            }
            return text.split(',', ';').mapNotNull { extractEmail(it.trim()) }
        }

        fun extractEmail(raw: String): String? {
            val emailMatch = "<([^<>]+)>".toRegex()
                .find(raw)?.groupValues?.get(1)?.trim()
            return (emailMatch ?: raw.trim()).takeIf { it.contains("@") }
        }

        fun displayName(fromHeader: String): String {
            val decoded = MimeParse.decodeHeader(fromHeader).trim()
            val name = decoded.substringBefore("<").trim()
            if (name.isNotBlank() && !name.startsWith("=")) return name
            val email = extractEmail(decoded) ?: decoded
            return email.substringBefore("@").ifBlank { email }
        }

        fun avatarInitial(fromHeader: String): String {
            val name = displayName(fromHeader)
            return name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
        }

        fun sanitizeFilename(name: String): String {
            val base = name.substringAfterLast('/').substringAfterLast('\\')
                .ifBlank { "anexo" }
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .take(120)
            return base.ifBlank { "anexo" }
        }

        fun formatSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes"
            val kb = bytes / 1024.0
            if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb)
            val mb = kb / 1024.0
            return String.format(Locale.US, "%.1f MB", mb)
        }

        fun formatDateTimeShort(iso: String?): String = formatDateTime(iso, compact = true)
        fun formatDateTimeFull(iso: String?): String = formatDateTime(iso, compact = false)

        private fun formatDateTime(iso: String?, compact: Boolean): String {
            val raw = iso?.trim().orEmpty()
            if (raw.isBlank()) return ""
            val value = raw.replace(' ', 'T')
            val zone = ZoneId.systemDefault()
            val parsed = runCatching { OffsetDateTime.parse(value).toInstant().atZone(zone) }
                .recoverCatching { Instant.parse(value).atZone(zone) }
                .recoverCatching { LocalDateTime.parse(value.take(19)).atZone(zone) }
                .getOrNull() ?: return raw
            val now = ZonedDateTime.now(zone)
            val fmtTime = DateTimeFormatter.ofPattern("HH:mm")
            val fmtDay = DateTimeFormatter.ofPattern("dd/MM")
            val fmtFull = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            return when {
                parsed.toLocalDate() == now.toLocalDate() -> parsed.format(fmtTime)
                compact && parsed.year == now.year -> parsed.format(fmtDay)
                compact -> parsed.format(fmtFull)
                else -> parsed.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
            }
        }

        private fun singleLine(value: String): String = value.replace(Regex("[\\r\\n]+"), " ")

        fun rfc2047(value: String): String {
            if (value.all { it.code < 128 }) return value
            val encoded = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            return "=?UTF-8?B?$encoded?="
        }

        fun buildMime(
            from: String,
            to: List<String>,
            cc: List<String>,
            bcc: List<String>,
            subject: String,
            body: String,
            bodyHtml: String? = null,
            messageId: String,
            attachments: List<MimeAttachmentPart> = emptyList(),
            inReplyTo: String? = null,
            references: String? = null,
            replyTo: String? = null,
        ): ByteArray {
            val sb = StringBuilder()
            sb.append("Message-ID: ${singleLine(messageId)}\r\n")
            sb.append("Date: ${OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}\r\n")
            sb.append("From: ${singleLine(from)}\r\n")
            if (!replyTo.isNullOrBlank()) {
                // Reply-To must be a single bare address.
                require(
                    replyTo.length <= 254 &&
                        replyTo.none { it.isWhitespace() || it == '<' || it == '>' } &&
                        replyTo.count { it == '@' } == 1
                ) { "Invalid Reply-To" }
                sb.append("Reply-To: $replyTo\r\n")
            }
            sb.append("To: ${to.joinToString(", ") { singleLine(it) }}\r\n")
            if (cc.isNotEmpty()) sb.append("Cc: ${cc.joinToString(", ") { singleLine(it) }}\r\n")
            inReplyTo?.takeIf { it.isNotBlank() }?.let { sb.append("In-Reply-To: ${singleLine(it)}\r\n") }
            references?.takeIf { it.isNotBlank() }?.let { sb.append("References: ${singleLine(it)}\r\n") }
            sb.append("Subject: ${rfc2047(singleLine(subject))}\r\n")
            sb.append("MIME-Version: 1.0\r\n")

            val normalizedText = body.replace("\r\n", "\n").replace("\n", "\r\n")
            val plain = if (normalizedText.endsWith("\r\n")) normalizedText else normalizedText + "\r\n"

            fun appendAlternative(sb: StringBuilder, plain: String, html: String?) {
                if (html.isNullOrBlank()) {
                    sb.append("Content-Type: text/plain; charset=utf-8\r\n")
                    sb.append("Content-Transfer-Encoding: 8bit\r\n")
                    sb.append("\r\n")
                    sb.append(plain)
                    return
                }
                val altBoundary = "----=_ShipBoxAlt_${Ids.attachment()}"
                sb.append("Content-Type: multipart/alternative; boundary=\"$altBoundary\"\r\n")
                sb.append("\r\n")
                sb.append("--$altBoundary\r\n")
                sb.append("Content-Type: text/plain; charset=utf-8\r\n")
                sb.append("Content-Transfer-Encoding: 8bit\r\n")
                sb.append("\r\n")
                sb.append(plain)
                sb.append("--$altBoundary\r\n")
                sb.append("Content-Type: text/html; charset=utf-8\r\n")
                sb.append("Content-Transfer-Encoding: 8bit\r\n")
                sb.append("\r\n")
                val normalizedHtml = html.replace("\r\n", "\n").replace("\n", "\r\n")
                sb.append(normalizedHtml)
                sb.append("\r\n--$altBoundary--\r\n")
            }

            if (attachments.isEmpty()) {
                appendAlternative(sb, plain, bodyHtml)
            } else {
                val boundary = "----=_ShipBox_${Ids.attachment()}"
                sb.append("Content-Type: multipart/mixed; boundary=\"$boundary\"\r\n")
                sb.append("\r\n")
                sb.append("This is a multi-part message in MIME format.\r\n")
                sb.append("--$boundary\r\n")
                appendAlternative(sb, plain, bodyHtml)
                for (attachment in attachments) {
                    sb.append("--$boundary\r\n")
                    val mime = singleLine(attachment.mimeType).ifBlank { "application/octet-stream" }
                    val safeName = singleLine(attachment.filename).replace("\"", "'")
                    sb.append("Content-Type: $mime; name=\"$safeName\"\r\n")
                    sb.append("Content-Transfer-Encoding: base64\r\n")
                    sb.append("Content-Disposition: attachment; filename=\"$safeName\"\r\n")
                    sb.append("\r\n")
                    val encoded = Base64.encodeToString(attachment.bytes, Base64.NO_WRAP)
                    var offset = 0
                    while (offset < encoded.length) {
                        val end = minOf(offset + 76, encoded.length)
                        sb.append(encoded, offset, end).append("\r\n")
                        offset = end
                    }
                }
                sb.append("--$boundary--\r\n")
            }
            return sb.toString().toByteArray(Charsets.UTF_8)
        }

        data class MimeAttachmentPart(
            val filename: String,
            val mimeType: String,
            val bytes: ByteArray,
        )
  }

  private val appContext: Context = context.applicationContext
  private val dbHelper = AppDatabase.get(context)
  /**
   * A function rather than a stored value, so each use reads dbHelper.writableDatabase again.
   */
  private fun db(): SQLiteDatabase = dbHelper.writableDatabase

  fun filesDir(): File = appContext.filesDir

  /**
   * storagePath is resolved relative to filesDir, so stored paths stay relative.
   */
  fun attachmentFile(storagePath: String): File = File(filesDir(), storagePath)

  fun ensureAccount(
    mailbox: String,
    deviceId: String,
    relayUserId: String? = null,
    existingId: String? = null,
  ): Account {
    // With limit 2, "a@b@c" splits into local "a" and domain "b@c", and "@x" passes the check with
    // an empty local part.
    val parts = mailbox.split("@", limit = 2)
    require(parts.size == 2) { "mailbox must be local@domain" }
    val domain = parts[1]
    val local = parts[0]

    // A known existingId returns at once, without refreshing device_id or relay_user_id.
    if (existingId != null) {
      getAccount(existingId)?.let { return it }
    }

    // Same email → same inbox.
    findAccountByEmail(mailbox)?.let { existing ->
      db().update(
        "accounts",
        ContentValues().apply {
          // relay_user_id is written only when the caller passes one, so a null never clears a
          // stored value.
          put("device_id", deviceId)
          relayUserId?.let { put("relay_user_id", it) }
          put("updated_at", TimeUtc.now())
        },
        "id=?",
        arrayOf(existing.id),
      )
      return getAccount(existing.id)!!
    }

    // Same domain, different mailbox → attach identity (user picks From).
    findAccountByDomain(domain)?.let { anchor ->
      db().update(
        "accounts",
        ContentValues().apply {
          put("device_id", deviceId)
          relayUserId?.let { put("relay_user_id", it) }
          put("updated_at", TimeUtc.now())
        },
        "id=?",
        arrayOf(anchor.id),
      )
      // The new mailbox joins the anchor account as an identity instead of getting a row of its
      // own in accounts.
      ensurePrimaryIdentity(anchor.id, mailbox, local)
      return getAccount(anchor.id)!!
    }

    val id = existingId ?: Ids.account()
    val now = TimeUtc.now()
    val values = ContentValues().apply {
      put("id", id)
      put("domain", domain)
      put("local_part", local)
      put("display_name", local)
      put("dns_state", "pending")
      put("relay_user_id", relayUserId)
      put("device_id", deviceId)
      put("primary_email", mailbox)
      put("created_at", now)
      put("updated_at", now)
    }
    // CONFLICT_ABORT: never replace an existing row. If the insert fails,
    // only refresh device_id and relay_user_id.
    val inserted = db().insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_ABORT)
    // insertWithOnConflict returns -1 when CONFLICT_ABORT rejects the row, for example when the id
    // already exists.
    if (inserted == -1L) {
      val updated = db().update(
        "accounts",
        ContentValues().apply {
          put("device_id", deviceId)
          relayUserId?.let { put("relay_user_id", it) }
          put("updated_at", now)
        },
        "id=?",
        arrayOf(id),
      )
      // Zero rows updated means no account has this id, so the conflict came from another column
      // and the account is looked up by email.
      if (updated == 0) {
        findAccountByEmail(mailbox)?.let { return getAccount(it.id)!! }
        return getAccount(id) ?: throw IllegalStateException("account_insert_conflict")
      }
      return getAccount(id)!!
    } else {
      // An address that is already an identity of another account is left there, and a second
      // identity is not created.
      val existingIdentity = findIdentityByEmailAny(mailbox)
      if (existingIdentity == null) {
        db().insertOrThrow(
          "identities",
          null,
          ContentValues().apply {
            put("id", Ids.identity())
            put("account_id", id)
            // Identity emails are stored trimmed and lowercased, but primary_email keeps the
            // caller's casing.
            put("email", mailbox.trim().lowercase())
            put("display_name", local)
            put("is_default", 1)
            put("created_at", now)
            put("updated_at", now)
          },
        )
      } else if (existingIdentity.accountId != id) {
        Log.w("MailRepository", "ensureAccount: $mailbox already identity of ${existingIdentity.accountId}; not stealing")
      }
    }
    // Insert-ignore: don't overwrite node_status counters when re-syncing an account.
    db().insertWithOnConflict(
      "node_status",
      null,
      ContentValues().apply {
        put("account_id", id)
        put("connected", 0)
        put("mx_ready", 0)
        put("updated_at", now)
      },
      SQLiteDatabase.CONFLICT_IGNORE,
    )
    return getAccount(id)!!
  }

  fun updateDnsState(accountId: String, state: String) {
    // Any state outside the three known values, including an empty string, is stored as "pending".
    val safe = when (state.lowercase()) {
      "verified", "partial", "live" -> state.lowercase()
      else -> "pending"
    }
    db().update("accounts", ContentValues().apply {
      put("dns_state", safe)
      put("updated_at", TimeUtc.now())
    }, "id=?", arrayOf(accountId))
  }

  fun getAccount(id: String): Account? {
    db().rawQuery("SELECT id, domain, local_part, display_name, primary_email, relay_user_id, device_id, dns_state FROM accounts WHERE id=?", arrayOf(id)).use { c ->
      if (!c.moveToFirst()) return null
      return accountFromCursor(c)
    }
  }

  /** Finds the account whose primary email matches, ignoring case. */
  fun findAccountByEmail(email: String): Account? {
    db().rawQuery(
      "SELECT id, domain, local_part, display_name, primary_email, relay_user_id, device_id, dns_state FROM accounts WHERE primary_email=? COLLATE NOCASE LIMIT 1",
      arrayOf(email),
    ).use { c ->
      return if (!c.moveToFirst()) null else accountFromCursor(c)
    }
  }

  fun listAccounts(): List<Account> {
    val out = mutableListOf<Account>()
    db().rawQuery(
      """
      SELECT id, domain, local_part, display_name, primary_email, relay_user_id, device_id, dns_state
      FROM accounts
      ORDER BY created_at ASC
      """.trimIndent(),
      null,
    ).use { c ->
      while (c.moveToNext()) out += accountFromCursor(c)
    }
    return out
  }

  /** First account whose domain matches, ignoring case; extra mailboxes are [identities]. */
  fun findAccountByDomain(domain: String): Account? {
    // A blank or whitespace-only domain never matches and returns null.
    val d = domain.trim().lowercase()
    if (d.isBlank()) return null
    // Matching loads every account and filters in memory, oldest created first.
    return listAccounts().firstOrNull { it.domain.equals(d, ignoreCase = true) }
  }

  fun listAccountsByDistinctDomain(): List<Account> {
    // Merging first means the loop below rarely sees two accounts for one domain.
    consolidateDuplicateDomains()
    val seen = mutableSetOf<String>()
    val out = mutableListOf<Account>()
    // Accounts are ranked by DNS state and then by identity count. The first account seen for each
    // domain is kept, so a "live" account beats a "pending" one with more identities.
    listAccounts().sortedWith(
      compareBy<Account> { dnsRank(it.dnsState) }
        .thenByDescending { listIdentities(it.id).size },
    ).forEach { a ->
      val d = a.domain.trim().lowercase()
      if (seen.add(d)) out += a
    }
    // Return in creation order.
    val order = listAccounts().mapIndexed { i, a -> a.id to i }.toMap()
    return out.sortedWith(compareBy { order[it.id] ?: Int.MAX_VALUE })
  }

  /**
   * A lower rank is preferred: live, then verified, then partial, then any other state.
   */
  private fun dnsRank(state: String): Int = when (state.lowercase()) {
    "live" -> 0
    "verified" -> 1
    "partial" -> 2
    else -> 3
  }

  /** Merges accounts sharing a domain into one, moving their identities to it. */
  fun consolidateDuplicateDomains() {
    val accounts = listAccounts()
    val byDomain = accounts.groupBy { it.domain.trim().lowercase() }
    for ((_, group) in byDomain) {
      if (group.size <= 1) continue
      // The anchor has the best DNS rank, and ties go to the account with more identities.
      val anchor = group.minWithOrNull(
        compareBy<Account> { dnsRank(it.dnsState) }
          .thenByDescending { listIdentities(it.id).size },
      ) ?: continue
      for (other in group) {
        if (other.id == anchor.id) continue
        for (idn in listIdentities(other.id)) {
          db().update(
            "identities",
            ContentValues().apply {
              put("account_id", anchor.id)
              put("updated_at", TimeUtc.now())
            },
            "id=?",
            arrayOf(idn.id),
          )
        }
        // An anchor with a blank primary email takes over the merged account's email and local
        // part.
        if (anchor.primaryEmail.isBlank() && !other.primaryEmail.isBlank()) {
          db().update(
            "accounts",
            ContentValues().apply {
              put("primary_email", other.primaryEmail)
              put("local_part", other.localPart)
              put("updated_at", TimeUtc.now())
            },
            "id=?",
            arrayOf(anchor.id),
          )
        }
        deleteAccount(other.id)
      }
    }
  }

  /** Coalesce dup identity rows for the same From address. */
  fun consolidateDuplicateEmails() {
    val all = listAccounts().flatMap { listIdentities(it.id) }
    val byEmail = all.groupBy { it.email.trim().lowercase() }
    for ((_, group) in byEmail) {
      if (group.size <= 1) continue
      // maxWith prefers a default identity, and among equals the latest createdAt. For example, a
      // non-default row from a later time loses to a default row.
      val anchor = group.maxWithOrNull(
        compareBy<IdentityRow> { if (it.isDefault) 1 else 0 }
          .thenBy { it.createdAt },
      ) ?: continue
      for (row in group) {
        if (row.id == anchor.id) continue
        db().delete("identities", "id=?", arrayOf(row.id))
      }
      // The surviving row's email is rewritten trimmed and lowercased, so a later group by address
      // finds one row.
      val norm = anchor.email.trim().lowercase()
      if (anchor.email != norm) {
        db().update(
          "identities",
          ContentValues().apply {
            put("email", norm)
            put("updated_at", TimeUtc.now())
          },
          "id=?",
          arrayOf(anchor.id),
        )
      }
    }
  }

  /** Distinct From addresses across domains. */
  fun listDistinctEmails(): List<Pair<String, IdentityRow>> {
    // Domains are merged before emails, so identities are already under their anchor account when
    // duplicate addresses are removed.
    consolidateDuplicateDomains()
    consolidateDuplicateEmails()
    val seenEmail = mutableSetOf<String>()
    val out = mutableListOf<Pair<String, IdentityRow>>()
    for (account in listAccountsByDistinctDomain()) {
      for (idn in listIdentities(account.id)) {
        val key = idn.email.trim().lowercase()
        // Only the first identity for each address is kept, and it is paired with its account's
        // domain.
        if (seenEmail.add(key)) {
          out += account.domain to idn
        }
      }
    }
    return out
  }

/*
 * Stores and reads accounts, sender identities, session tokens and messages in the SQLite database
 * behind AppDatabase, with each method running its own query on the writable database. Every
 * message read selects the same column list in the same order, so messageFromCursor can map
 * columns by position. The body-repair path (repairEncodedBody and reparseSuspiciousBodies)
 * re-parses the stored raw_mime through reparseAndPersist and writes the fresh body fields back.
 * Account deletion removes the account's messages one by one, then the account row, then calls
 * sweepOrphanAttachmentDirs. Access tokens found stored as plaintext are re-encrypted when they
 * are read.
 */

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
   * Columns are read by position in the caller's SELECT order; a null primary email falls back to
   * local part, "@" and domain, and a null DNS state reads as "pending".
   */
  private fun accountFromCursor(c: Cursor): Account = Account(
    id = c.getString(0),
    domain = c.getString(1),
    localPart = c.getString(2),
    displayName = c.getString(3),
    primaryEmail = c.getString(4) ?: "${c.getString(2)}@${c.getString(1)}",
    relayUserId = c.getString(5),
    deviceId = c.getString(6),
    dnsState = c.getString(7) ?: "pending",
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
      storedSnippet = c.getString(7),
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

/*
 * Stores inbound mail, delivery lookups, the account's access token and node connection status in
 * the database returned by db(), and writes attachment bytes under filesDir(). storeInbound checks
 * the recipient identity and the content hash before any write. It returns early when a delivery
 * ID is already stored; otherwise it parses the MIME and inserts one messages row, then one file
 * and one attachments row for each kept attachment. Both paths try to match the message to an
 * earlier send as a late bounce. storeAccessToken and updateNodeStatus each keep one row per
 * account.
 */
    fun storeInbound(
        accountId: String,
        identityId: String,
        deliveryId: String,
        mailFrom: String,
        rcptTo: List<String>,
        rawMime: ByteArray,
        serverSha256: String,
        receivedAt: String?,
    ): InboundStoreResult {
        // All three checks throw before anything is written: the identity must exist, must belong
        // to accountId, and its address must be one of the envelope recipients.
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("recipient identity not found")
        require(identity.accountId == accountId) { "recipient identity belongs to another account" }
        val normalizedRcpt = rcptTo.map { it.trim().removePrefix("<").removeSuffix(">").lowercase() }
        val identityEmail = identity.email.trim().removePrefix("<").removeSuffix(">").lowercase()
        require(identityEmail in normalizedRcpt) { "recipient identity does not match the envelope recipient" }

        // The hash is taken over the exact received bytes and compared case-insensitively, so a
        // digest in upper-case hex still matches.
        val sha = sha256Hex(rawMime)
        require(sha.equals(serverSha256, ignoreCase = true)) {
            "sha256 mismatch local=$sha server=$serverSha256"
        }
        // A delivery ID already stored for this account counts as a redelivery. With the same
        // identity and the same hash, it returns the existing row's id with the duplicate flag
        // true and inserts nothing; any other combination throws.
        findByDeliveryId(accountId, deliveryId)?.let {
            require(it.identityId == identityId) { "delivery ID already belongs to another mailbox identity" }
            require(it.sha256Hex.equals(sha, ignoreCase = true)) { "delivery ID reused with different content" }
            // Bounce matching is best effort: a parse or record failure is logged and gives null
            // instead of failing the call.
            val lateBounce = runCatching {
                MimeParse.parseFailureReport(rawMime)?.let { report -> recordLateBounce(accountId, report) }
            }.onFailure { e -> Log.w(TAG, "late bounce correlation skipped", e) }.getOrNull()
            return InboundStoreResult(it.id, sha, true, lateBounce)
        }

        val parsed = MimeParse.parse(rawMime)
        // Attachments larger than 10 MiB are not stored.
        val attachments = parsed.attachments.filter { it.bytes.size <= MAX_INBOUND_ATTACHMENT_BYTES }
        // One timestamp is used for created_at, updated_at and the attachment rows, and as the
        // fallback for received_at and sort_at when receivedAt is null.
        val now = TimeUtc.now()
        val messageId = Ids.message()
        // The thread is resolved from the parsed In-Reply-To and References before the insert,
        // within this account and identity.
        val threadId = resolveThreadId(accountId, identityId, parsed.inReplyTo, parsed.references)
        db().insertOrThrow(
            "messages",
            null,
            ContentValues().apply {
                put("id", messageId)
                put("account_id", accountId)
                put("identity_id", identityId)
                put("folder", "inbox")
                put("thread_id", threadId)
                put("message_id_header", parsed.messageId)
                put("in_reply_to", parsed.inReplyTo)
                put("references_header", parsed.references)
                put("reply_to", parsed.replyTo)
                // Header values come before envelope values: an empty From falls back to mailFrom,
                // and an empty To list falls back to the rcptTo entries as given, not normalized.
                put("from_addr", parsed.from.ifBlank { mailFrom })
                put("to_addrs", JSONArray(parsed.to.ifEmpty { rcptTo }).toString())
                put("cc_addrs", if (parsed.cc.isEmpty()) null else JSONArray(parsed.cc).toString())
                put("subject", parsed.subject)
                put("snippet", parsed.snippet)
                put("body_text", parsed.bodyText)
                put("body_html", parsed.bodyHtml)
                put("raw_mime", rawMime)
                put("is_read", 0)
                // Counts only attachments that passed the size filter, so a message whose only
                // attachment was too large is stored with 0.
                put("has_attachments", if (attachments.isEmpty()) 0 else 1)
                put("delivery_id", deliveryId)
                put("sha256_hex", sha)
                put("size_bytes", rawMime.size.toLong())
                put("received_at", receivedAt ?: now)
                put("sort_at", receivedAt ?: now)
                put("created_at", now)
                put("updated_at", now)
            },
        )

        // The message row already exists when this loop runs. An exception from the file write or
        // the insert is logged, and only that attachment is skipped.
        attachments.forEach { attachment ->
            try {
                val attachmentId = Ids.attachment()
                val safeName = sanitizeFilename(attachment.filename)
                // The path is relative to filesDir() and starts with the attachment id, so two
                // attachments with the same sanitized name in one message get different files.
                val relativePath = "attachments/$messageId/${attachmentId}_$safeName"
                File(filesDir(), relativePath).apply {
                    parentFile?.mkdirs()
                    writeBytes(attachment.bytes)
                }
                db().insertOrThrow(
                    "attachments",
                    null,
                    ContentValues().apply {
                        put("id", attachmentId)
                        put("message_id", messageId)
                        // The column keeps the original filename; only the path on disk uses the
                        // sanitized form.
                        put("filename", attachment.filename)
                        put("mime_type", attachment.mimeType)
                        put("size_bytes", attachment.bytes.size.toLong())
                        put("storage_path", relativePath)
                        put("content_id", attachment.contentId)
                        put("is_inline", if (attachment.isInline) 1 else 0)
                        put("sha256_hex", sha256Hex(attachment.bytes))
                        put("created_at", now)
                    },
                )
            } catch (e: Exception) {
                Log.w(TAG, "inbound attachment skipped", e)
            }
        }
        // The same best-effort bounce step runs after a new store, and the result carries the new
        // message id with the duplicate flag false.
        val lateBounce = runCatching {
            MimeParse.parseFailureReport(rawMime)?.let { recordLateBounce(accountId, it) }
        }.onFailure { Log.w(TAG, "late bounce correlation skipped", it) }.getOrNull()
        return InboundStoreResult(messageId, sha, false, lateBounce)
    }

    /**
     * Matches on account, trimmed Message-ID header, exact from_addr and byte size, and returns
     * the first hit. A blank header returns null without a query.
     */
    fun findDuplicateInbound(accountId: String, messageIdHeader: String, fromAddr: String, sizeBytes: Long): MessageRow? {
        val messageId = messageIdHeader.trim()
        if (messageId.isBlank()) return null
        return db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND message_id_header=? AND from_addr=? AND size_bytes=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, messageId, fromAddr, sizeBytes.toString()),
        ).use { if (!it.moveToFirst()) null else messageFromCursor(it) }
    }

    /**
     * Returns the first row for this account and delivery ID, or null; storeInbound uses it to
     * detect a redelivery.
     */
    fun findByDeliveryId(accountId: String, deliveryId: String): MessageRow? {
        return db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages WHERE account_id=? AND delivery_id=? LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, deliveryId),
        ).use { if (!it.moveToFirst()) null else messageFromCursor(it) }
    }

    fun storeAccessToken(accountId: String, token: String, expiresAt: String = "2099-01-01T00:00:00.000Z") {
        // The token is encrypted by DeviceCrypto before it is stored, and it is saved with a fixed
        // set of mail scopes.
        val values = ContentValues().apply {
            put("id", Ids.token())
            put("account_id", accountId)
            put("kind", "access")
            put("token_ciphertext", DeviceCrypto.encrypt(token))
            put("scopes_json", "[\"mail:presence\",\"mail:receive\",\"mail:submit\"]")
            put("expires_at", expiresAt)
            put("created_at", TimeUtc.now())
        }
        // Only one access token is kept per account.
        db().delete("session_tokens", "account_id=? AND kind=?", arrayOf(accountId, "access"))
        db().insertOrThrow("session_tokens", null, values)
    }

    /**
     * last_error is always written, so passing null clears an earlier error. A null sessionId
     * leaves the stored session id unchanged on update. Each call sets only one of
     * last_connected_at and last_disconnected_at, and the other keeps its earlier value.
     */
    fun updateNodeStatus(
        accountId: String,
        connected: Boolean,
        mxReady: Boolean,
        sessionId: String? = null,
        lastError: String? = null,
        heartbeat: Boolean = false,
    ) {
        val now = TimeUtc.now()
        val values = ContentValues().apply {
            put("account_id", accountId)
            put("connected", if (connected) 1 else 0)
            put("mx_ready", if (mxReady) 1 else 0)
            sessionId?.let { put("session_id", it) }
            put("last_error", lastError)
            put("protocol_v", 1)
            put("updated_at", now)
            if (connected) put("last_connected_at", now)
            if (!connected) put("last_disconnected_at", now)
            if (heartbeat) put("last_heartbeat_at", now)
        }
        // Insert the row when no existing status row was updated.
        if (db().update("node_status", values, "account_id=?", arrayOf(accountId)) == 0) {
            // The insert uses the same values, so a first row written with a null sessionId has no
            // session_id.
            db().insert("node_status", null, values)
        }
    }

/*
 * Queues outgoing mail for sending and tracks how its delivery progresses, all through the
 * `messages`, `attachments`, `outbox` and `mail_delivery_events` tables reached via `db()`.
 * `enqueueOutbound` resolves identity, thread and reply headers, builds the MIME bytes, and then
 * in one transaction writes the message row, the attachment files and rows, and a new `pending`
 * outbox job. `listPendingOutbox` hands out due jobs. `markOutboxQueuedRelay` moves a job over to
 * relay tracking, where `listRelayTrackedOutbox` lists it. `recordRelayRecipientState` appends
 * per-recipient events only when a recipient's state changes.
 */

    /**
     * Returns the id of the new outbox job, not the message id. When `draftMessageId` is given,
     * the existing drafts row is overwritten in place and its stored identity, thread and headers
     * are used wherever the matching argument is null.
     */
    fun enqueueOutbound(
        accountId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        cc: List<String> = emptyList(),
        bcc: List<String> = emptyList(),
        attachments: List<PendingAttachment> = emptyList(),
        /** When set, reuse this drafts row id + resolved identity/thread/reply headers from the draft. */
        draftMessageId: String? = null,
        threadId: String? = null,
        inReplyTo: String? = null,
        references: String? = null,
        htmlBody: String? = null,
        replyTo: String? = null,
    ): String {
        // The limit applies to the sizes declared in `PendingAttachment`. For example, three
        // attachments of 2,000,000 bytes each total 6,000,000, which is over 5242880, so the call
        // fails before any query runs.
        require(attachments.sumOf { it.sizeBytes } <= MAX_ATTACHMENTS_BYTES) { "attachments_too_large" }
        // This early check rejects a draft that already has a job sending, sent, relay-queued or
        // of uncertain delivery, before any attachment files are read.
        draftMessageId?.let { draftId ->
            db().rawQuery(
                """
                SELECT 1 FROM outbox
                WHERE draft_message_id=?
                  AND (state IN ('sending','sent') OR relay_queued=1 OR delivery_uncertain=1)
                LIMIT 1
                """.trimIndent(),
                arrayOf(draftId),
            ).use { c ->
                require(!c.moveToFirst()) { "outbox_in_flight" }
            }
        }
        val now = TimeUtc.now()
        // Reusing the draft id makes the transaction below run an update instead of an insert, and
        // it puts the attachments under that id's directory.
        val messageId = draftMessageId ?: Ids.message()
        val existingDraft = draftMessageId?.let { getMessage(it) }
        // Identity is taken from the first source that yields one: the draft's identity, then an
        // identity matching `from` for this account, then the account default. If none of these
        // exists, the call throws.
        val identityId =
            existingDraft?.identityId
                ?: findIdentityByEmail(accountId, from)?.id
                ?: defaultIdentityId(accountId)
                ?: error("outbound_identity_missing")
        // An explicit `threadId` wins, then the draft's thread. Only if neither is set is a thread
        // resolved from `inReplyTo` (or the draft's value) and the caller's `references`.
        val resolvedThreadId =
            threadId
                ?: existingDraft?.threadId
                ?: resolveThreadId(
                    accountId = accountId,
                    identityId = identityId,
                    inReplyTo = inReplyTo ?: existingDraft?.inReplyTo,
                    references = references,
                )
        val effInReplyTo = inReplyTo ?: existingDraft?.inReplyTo
        // Example: no `references` given, and the draft has no references header but has inReplyTo
        // `<a@x>` and header `<b@x>`. The result is then `<a@x> <b@x>`. If both of those are null,
        // the join gives "", which `ifBlank` turns into null.
        val effRefs =
            references
                ?: existingDraft?.referencesHeader
                ?: listOfNotNull(existingDraft?.inReplyTo, existingDraft?.messageIdHeader)
                    .joinToString(" ")
                    .ifBlank { null }
        // The same header string goes into the MIME bytes and into the `message_id_header` column.
        val messageIdHeader = "<$messageId@shipbox.local>"

        // Attachment bytes read up front (StagedAtt), with the id and relative storage path they
        // will be saved under.
        // All files are read into memory before the transaction, so a missing file fails the call
        // before anything is written. A zero-length file also fails the `require`.
        val stagedFiles =
            attachments.map { att ->
                val src = File(att.absolutePath)
                require(src.isFile && src.length() > 0) { "attachment_missing:${att.filename}" }
                val attId = Ids.attachment()
                /**
                 * The path is relative to `filesDir()`, for example
                 * `attachments/<messageId>/<attId>_<sanitized name>`. The attachment id prefix
                 * keeps two files with the same name apart.
                 */
                val rel = "attachments/$messageId/${attId}_${sanitizeFilename(att.filename)}"
                StagedAtt(
                    pending = att,
                    bytes = src.readBytes(),
                    attId = attId,
                    relPath = rel,
                )
            }
        val mimeAtts =
            stagedFiles.map { ta ->
                MimeAttachmentPart(
                    ta.pending.filename.ifBlank { sanitizeFilename(ta.pending.filename) },
                    ta.pending.mimeType ?: "application/octet-stream",
                    ta.bytes,
                )
            }
        // When no HTML is supplied, it is rendered from the plain text. The same `bodyHtml` is
        // used for both the MIME body and the stored column.
        val bodyHtml = htmlBody ?: MarkdownHtml.toHtml(bodyText)
        val rawBytes =
            buildMime(
                from,
                to,
                cc,
                bcc,
                subject,
                bodyText,
                bodyHtml,
                messageIdHeader,
                mimeAtts,
                effInReplyTo,
                effRefs,
                replyTo,
            )
        // The transaction block's last value, `outboxId`, becomes the return value. An exception
        // thrown inside it rolls back the database writes it made.
        val submissionId =
            db().transaction {
                // Repeat the in-flight check inside the transaction.
                draftMessageId?.let { draftId ->
                    rawQuery(
                        """
                        SELECT 1 FROM outbox WHERE draft_message_id=?
                          AND (state IN ('sending','sent') OR relay_queued=1 OR delivery_uncertain=1)
                        LIMIT 1
                        """.trimIndent(),
                        arrayOf(draftId),
                    ).use { c ->
                        require(!c.moveToFirst()) { "outbox_in_flight" }
                    }
                }
                val values = ContentValues()
                values.put("id", messageId)
                values.put("account_id", accountId)
                values.put("identity_id", identityId)
                values.put("folder", "outbox")
                values.put("thread_id", resolvedThreadId)
                values.put("message_id_header", messageIdHeader)
                values.put("in_reply_to", effInReplyTo)
                values.put("reply_to", replyTo)
                values.put("references_header", effRefs)
                values.put("from_addr", from)
                values.put("to_addrs", JSONArray(to).toString())
                // Empty cc and bcc lists are stored as null rather than as `[]`.
                values.put("cc_addrs", if (cc.isNotEmpty()) JSONArray(cc).toString() else null)
                values.put("bcc_addrs", if (bcc.isNotEmpty()) JSONArray(bcc).toString() else null)
                values.put("subject", subject)
                values.put("snippet", SnippetPreview.of(bodyText, subject = subject))
                values.put("body_text", bodyText)
                values.put("body_html", bodyHtml)
                values.put("raw_mime", rawBytes)
                // Outgoing mail is stored as already read.
                values.put("is_read", 1)
                values.put("has_attachments", if (mimeAtts.isNotEmpty()) 1 else 0)
                values.put("sha256_hex", sha256Hex(rawBytes))
                values.put("size_bytes", rawBytes.size.toLong())
                values.put("sort_at", now)
                values.put("created_at", now)
                values.put("updated_at", now)
                // Only a new message is inserted. A draft id updates the existing row, including
                // `created_at`.
                if (draftMessageId == null) {
                    db().insertOrThrow("messages", null, values)
                } else {
                    db().update("messages", values, "id=?", arrayOf(messageId))
                }
                // A draft's earlier attachment rows give way to the staged ones, which were read
                // from them.
                if (draftMessageId != null) db().delete("attachments", "message_id=?", arrayOf(messageId))
                // Each file is written to disk before its row is inserted, and `storage_path`
                // holds the same relative path so that readers can resolve it against
                // `filesDir()`.
                if (stagedFiles.isNotEmpty()) {
                    val dir = File(filesDir(), "attachments/$messageId")
                    if (!dir.exists()) dir.mkdirs()
                    for (ta in stagedFiles) {
                        File(filesDir(), ta.relPath).writeBytes(ta.bytes)
                        val attValues = ContentValues()
                        attValues.put("id", ta.attId)
                        attValues.put("message_id", messageId)
                        attValues.put("filename", ta.pending.filename)
                        attValues.put("mime_type", ta.pending.mimeType ?: "application/octet-stream")
                        attValues.put("size_bytes", ta.bytes.size.toLong())
                        attValues.put("storage_path", ta.relPath)
                        attValues.put("is_inline", 0)
                        attValues.put("sha256_hex", sha256Hex(ta.bytes))
                        attValues.put("created_at", now)
                        db().insertOrThrow("attachments", null, attValues)
                    }
                }
                // Any earlier job for this message is cancelled first, so a re-enqueued draft ends
                // up with a single live job.
                cancelOutboxForMessage(messageId, reason = "replaced by new enqueue")
                val outboxId = Ids.outbox()
                // Recipients are merged without duplicates: to `[a,b]` plus cc `[b]` gives
                // `[a,b]`. Bcc addresses are included here even though they travel only in the
                // envelope.
                val rcpt = (to + cc + bcc).distinct()
                val jobValues = ContentValues()
                jobValues.put("id", outboxId)
                jobValues.put("account_id", accountId)
                jobValues.put("identity_id", identityId)
                jobValues.put("draft_message_id", messageId)
                // A `pending` job with zero attempts and `next_attempt_at` set to now matches
                // `listPendingOutbox` right away.
                jobValues.put("state", "pending")
                jobValues.put("attempts", 0)
                jobValues.put("mail_from", from)
                jobValues.put("rcpt_to_json", JSONArray(rcpt).toString())
                jobValues.put("next_attempt_at", now)
                jobValues.put("created_at", now)
                jobValues.put("updated_at", now)
                db().insertOrThrow("outbox", null, jobValues)
                // A `queued_local` event is recorded for each envelope recipient under this job
                // id.
                recordDeliveryEvents(outboxId, accountId, rcpt, "queued_local")
                outboxId
            }
        return submissionId
    }

    /** Lists the attachment rows of a message, oldest first. */
    fun listAttachments(messageId: String): List<AttachmentRow> {
        val out = mutableListOf<AttachmentRow>()
        db().rawQuery(
            """
            SELECT id, message_id, filename, mime_type, size_bytes, storage_path,
                   content_id, is_inline, sha256_hex
            FROM attachments WHERE message_id=?
            ORDER BY created_at ASC
            """.trimIndent(),
            arrayOf(messageId),
        ).use { c ->
            while (c.moveToNext()) {
                // Only a stored value of 1 counts as inline, so any other value maps to false.
                out +=
                    AttachmentRow(
                        id = c.getString(0),
                        messageId = c.getString(1),
                        filename = c.getString(2),
                        mimeType = c.getString(3),
                        sizeBytes = c.getLong(4),
                        storagePath = c.getString(5),
                        contentId = c.getString(6),
                        isInline = c.getInt(7) == 1,
                        sha256Hex = c.getString(8),
                    )
            }
        }
        return out
    }

    fun listPendingOutbox(limit: Int = 20): List<OutboxJob> {
        // Reclaim jobs stuck in `sending` before listing the due ones.
        reclaimStuckSending()
        val now = TimeUtc.now()
        val out = mutableListOf<OutboxJob>()
        // Example: a `failed` job with 3 attempts and code 421 is listed once its
        // `next_attempt_at` has passed, while one with code 550, or with 8 attempts, is never
        // returned. Jobs that are relay-queued or of uncertain delivery are handled by
        // `listRelayTrackedOutbox` instead.
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE state IN ('pending','failed')
              AND attempts < 8
              AND delivery_uncertain = 0
              AND relay_queued = 0
              AND (last_smtp_code IS NULL OR last_smtp_code < 500)
              AND (next_attempt_at IS NULL OR next_attempt_at <= ?)
            ORDER BY created_at ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(now, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                // Both list queries select the same columns in the same order, so they can share
                // `outboxJobFromCursor`.
                out += outboxJobFromCursor(c)
            }
        }
        return out
    }

    /** Marks a job as accepted for queuing by the relay. */
    fun markOutboxQueuedRelay(jobId: String, draftMessageId: String?) {
        val now = TimeUtc.now()
        val values = ContentValues()
        // The state stays `pending`, but `relay_queued=1` drops the job out of `listPendingOutbox`
        // and puts it into `listRelayTrackedOutbox`.
        values.put("state", "pending")
        values.put("relay_queued", 1)
        values.put("delivery_uncertain", 0)
        values.put("last_smtp_code", 250)
        values.putNull("last_error")
        values.put("updated_at", now)
        // Clearing the retry time and error, together with code 250, records the relay's
        // acceptance as the latest outcome.
        values.putNull("next_attempt_at")
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * This lists relay-queued pending jobs together with local jobs whose delivery is uncertain,
     * oldest first, leaving out any that are already sent or cancelled.
     */
    fun listRelayTrackedOutbox(limit: Int = 50): List<OutboxJob> {
        val out = mutableListOf<OutboxJob>()
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE ((relay_queued=1 AND state='pending')
                   OR (relay_queued=0 AND delivery_uncertain=1))
              AND state NOT IN ('sent','cancelled')
            ORDER BY created_at ASC LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += outboxJobFromCursor(c)
            }
        }
        return out
    }

    /** Returns true when an event row was added for the newest recipient state transition. */
    fun recordRelayRecipientState(
        job: OutboxJob,
        recipientId: String,
        state: String,
        code: Int?,
        detail: String?,
    ): Boolean {
        val database = db()
        // The newest event for this recipient is found by highest rowid, which follows insertion
        // order even when `created_at` values are equal.
        val last =
            database.rawQuery(
                """
                SELECT state FROM mail_delivery_events
                WHERE account_id=? AND submission_id=? AND recipient_id=?
                ORDER BY rowid DESC LIMIT 1
                """.trimIndent(),
                arrayOf(job.accountId, job.id, recipientId),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        // Example: if the last event was `delivered` and `delivered` arrives again, no row is
        // added and false is returned. A change to `bounced` would add a row.
        if (last == state) return false
        val values = ContentValues()
        values.put("id", UUID.randomUUID().toString())
        values.put("account_id", job.accountId)
        values.put("submission_id", job.id)
        values.put("recipient_id", recipientId)
        values.put("state", state)
        if (code != null) {
            values.put("smtp_code", code)
        }
        if (!detail.isNullOrBlank()) {
            // A detail that is null or blank is omitted. Longer text is cut to its first 300
            // characters.
            values.put("detail", detail.take(300))
        }
        values.put("created_at", TimeUtc.now())
        database.insertOrThrow("mail_delivery_events", null, values)
        return true
    }


    /**
     * Matches a failure report to the single sent outbox job carrying its original
     * Message-ID, records a bounce for each failed recipient that job was sent to,
     * and notes the bounced recipients on the job.
     */
    private fun recordLateBounce(
        accountId: String,
        report: MimeParse.FailureReport,
    ): LateBounce? {
        // LIMIT 2 is enough to tell one match from several: zero or two rows both make
        // singleOrNull below return null, so a report whose Message-ID matches more than one sent
        // job records nothing.
        val jobs = mutableListOf<OutboxJob>()
        db().rawQuery(
            """
            SELECT o.id, o.account_id, o.identity_id, o.draft_message_id, o.state,
                   o.attempts, o.last_error, o.last_smtp_code, o.mail_from,
                   o.rcpt_to_json, o.next_attempt_at
            FROM outbox o JOIN messages m ON m.id=o.draft_message_id
            WHERE o.account_id=? AND m.message_id_header=? AND o.state='sent'
            LIMIT 2
            """.trimIndent(),
            arrayOf(accountId, report.originalMessageId),
        ).use { cursor ->
            while (cursor.moveToNext()) jobs.add(outboxJobFromCursor(cursor))
        }
        val job = jobs.singleOrNull() ?: return null
        // Sent recipients are trimmed and lowercased before the membership test. Malformed or
        // missing rcpt_to_json gives an empty set, so no failed recipient matches and the method
        // returns null at the next check.
        val sentRecipients = runCatching {
            val array = JSONArray(job.rcptToJson ?: "[]")
            (0 until array.length()).map { array.getString(it).trim().lowercase(Locale.ROOT) }.toSet()
        }.getOrDefault(emptySet())
        val bounced = report.failedRecipients.filter { it in sentRecipients }
        if (bounced.isEmpty()) return null
        // The recipient id is the first 16 bytes of SHA-256 over job id, a NUL separator and the
        // address, written as 32 hex characters after "rcp_". recordDeliveryEvents derives it the
        // same way, so both refer to the same recipient. Only recipients for which
        // recordRelayRecipientState returns true are kept.
        val recorded = bounced.filter { recipient ->
            val recipientId = MessageDigest.getInstance("SHA-256")
                .digest("${job.id}\u0000$recipient".toByteArray())
                .take(16)
                .joinToString("") { "%02x".format(it) }
                .let { "rcp_$it" }
            recordRelayRecipientState(job, recipientId, "bounced", 550, report.diagnostic)
        }
        if (recorded.isEmpty()) return null
        // The state='sent' guard means nothing is written if the job left the sent state after the
        // query above. The note is cut to 500 characters after joining, so a long recipient list
        // can be truncated mid-address.
        db().update(
            "outbox",
            ContentValues().apply {
                put("last_error", ("Devolvido para " + recorded.joinToString(", ")).take(500))
                put("updated_at", TimeUtc.now())
            },
            "id=? AND state='sent'",
            arrayOf(job.id),
        )
        // Bounces are already recorded here even when the job has no draft message, but the caller
        // then gets null.
        return job.draftMessageId?.let { LateBounce(it, recorded) }
    }

    /**
     * Reads the note written by recordLateBounce, found by its fixed prefix. The newest updated_at
     * wins when several sent jobs share the draft.
     */
    fun lateBounceSummary(messageId: String): String? = db().rawQuery(
        "SELECT last_error FROM outbox WHERE draft_message_id=? " +
            "AND state='sent' AND last_error LIKE 'Devolvido para %' " +
            "ORDER BY updated_at DESC LIMIT 1",
        arrayOf(messageId),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Setting relay_queued=1, or a 550 code when not uncertain, makes the row fail
     * markOutboxSending's claim condition, so the job is never picked up again. The 451 code marks
     * the uncertain case, which delivery_uncertain=1 also blocks.
     */
    fun markRelayTerminalFailure(jobId: String, reason: String, uncertain: Boolean = false) {
        val values = ContentValues().apply {
            put("state", "failed")
            put("relay_queued", 1)
            put("delivery_uncertain", if (uncertain) 1 else 0)
            put("last_smtp_code", if (uncertain) 451 else 550)
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * Marks jobs left in `sending` (and not relay-queued) for longer than
     * [maxAgeSeconds] as failed with uncertain delivery, without scheduling a retry.
     */
    fun reclaimStuckSending(maxAgeSeconds: Long = 180L): Int {
        // Only rows last touched before now minus maxAgeSeconds are reclaimed. With the default
        // 180, a job updated four minutes ago qualifies and one updated two minutes ago does not.
        val cutoff = TimeUtc.minusSeconds(maxAgeSeconds)
        val values = ContentValues().apply {
            put("state", "failed")
            put("delivery_uncertain", 1)
            put("last_error", "Resultado incerto após interrupção; verifique antes de reenviar")
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        // Returns the number of rows changed. Because delivery_uncertain becomes 1,
        // markOutboxSending will refuse these jobs until something clears the flag.
        return db().update(
            "outbox",
            values,
            "state=? AND relay_queued=0 AND updated_at<?",
            arrayOf("sending", cutoff),
        )
    }

    /** Claims the job for sending; returns false if it no longer matches this snapshot or is not retryable. */
    fun markOutboxSending(job: OutboxJob): Boolean {
        val values = ContentValues().apply {
            put("state", "sending")
            put("attempts", job.attempts + 1)
            put("updated_at", TimeUtc.now())
        }
        // This is a compare-and-set on attempts and rcpt_to_json. If another worker already
        // claimed the job (attempts bumped) or the recipients changed, zero rows match and the
        // caller gets false.
        return db().update(
            "outbox",
            values,
            "id=? AND attempts=? AND rcpt_to_json=? AND state IN ('pending','failed')\n               AND relay_queued=0 AND delivery_uncertain=0\n               AND (last_smtp_code IS NULL OR last_smtp_code<500)",
            arrayOf(job.id, job.attempts.toString(), job.rcptToJson ?: "[]"),
        ) > 0
    }

    /**
     * Returns 0 for an unknown job id. markOutboxFailed treats that like a first attempt.
     */
    private fun rawAttempts(jobId: String): Int =
        db().rawQuery("SELECT attempts FROM outbox WHERE id=?", arrayOf(jobId)).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    fun recordOutboxEvent(job: OutboxJob, state: String, smtpCode: Int? = null, detail: String? = null) {
        // Malformed or missing recipient JSON records no events at all, not an error.
        val recipients = runCatching {
            val array = JSONArray(job.rcptToJson ?: "[]")
            List(array.length()) { array.getString(it) }
        }.getOrDefault(emptyList())
        recordDeliveryEvents(job.id, job.accountId, recipients, state, smtpCode, detail)
    }

    private fun recordDeliveryEvents(
        submissionId: String,
        accountId: String,
        recipients: List<String>,
        state: String,
        smtpCode: Int? = null,
        detail: String? = null,
    ) {
        val db = db()
        val now = TimeUtc.now()
        recipients
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
            .distinct()
            .forEach { recipient ->
                val recipientId = MessageDigest.getInstance("SHA-256")
                    .digest("$submissionId\u0000$recipient".toByteArray())
                    .take(16)
                    .joinToString("") { "%02x".format(it) }
                    .let { "rcp_$it" }
                // insertOrThrow propagates a failed insert and stops the loop partway through the
                // recipients.
                db.insertOrThrow(
                    "mail_delivery_events",
                    null,
                    ContentValues().apply {
                        put("id", UUID.randomUUID().toString())
                        put("account_id", accountId)
                        put("submission_id", submissionId)
                        put("recipient_id", recipientId)
                        put("state", state)
                        // A null code or blank detail leaves the column unset. Detail is cut to
                        // 300 characters.
                        if (smtpCode != null) put("smtp_code", smtpCode)
                        if (!detail.isNullOrBlank()) put("detail", detail.take(300))
                        put("created_at", now)
                    },
                )
            }
    }

    /**
     * Clearing last_error also removes any earlier failure text. The draft is moved to the sent
     * folder with the same timestamp used for the outbox row.
     */
    fun markOutboxSent(jobId: String, draftMessageId: String?) {
        val now = TimeUtc.now()
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "sent")
                put("sent_at", now)
                put("updated_at", now)
                putNull("last_error")
                put("last_smtp_code", 250)
                put("delivery_uncertain", 0)
            },
            "id=?",
            arrayOf(jobId),
        )
        if (draftMessageId != null) {
            db().update(
                "messages",
                ContentValues().apply {
                    put("folder", "sent")
                    put("sent_at", now)
                    put("sort_at", now)
                    put("updated_at", now)
                },
                "id=?",
                arrayOf(draftMessageId),
            )
        }
    }

    fun markOutboxFailed(jobId: String, error: String, smtpCode: Int?) {
        // markOutboxSending has already incremented attempts. A first failure therefore reads 1,
        // giving 30 s; 3 gives 30 shl 2 = 120 s; 7 gives 1920 s, capped to 1800.
        val attemptCount = rawAttempts(jobId)
        // 5xx failures are not retried; other failures back off exponentially, capped at 30 minutes.
        val delay = if (smtpCode != null && smtpCode >= 500) {
            null
        } else {
            (30L shl (attemptCount - 1).coerceIn(0, 10)).coerceAtMost(1_800L)
        }
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "failed")
                put("last_error", error.take(500))
                put("delivery_uncertain", 0)
                // A null smtpCode keeps the previously stored last_smtp_code. markOutboxSending's
                // retry check still sees that older value.
                if (smtpCode != null) put("last_smtp_code", smtpCode)
                put("updated_at", TimeUtc.now())
                // A null next_attempt_at together with the stored 5xx code keeps the job from
                // being claimed again.
                if (delay == null) putNull("next_attempt_at")
                else put("next_attempt_at", TimeUtc.plusSeconds(delay))
            },
            "id=?",
            arrayOf(jobId),
        )
    }

    /**
     * Same end state as an uncertain markRelayTerminalFailure, but relay_queued is left unchanged.
     * The delivery_uncertain flag alone blocks a reclaim.
     */
    fun markOutboxUncertain(jobId: String, error: String) {
        db().update(
            "outbox",
            ContentValues().apply {
                put("state", "failed")
                put("delivery_uncertain", 1)
                put("last_error", error.take(500))
                put("last_smtp_code", 451)
                put("updated_at", TimeUtc.now())
                putNull("next_attempt_at")
            },
            "id=?",
            arrayOf(jobId),
        )
    }

    // Column lookups fall back to the positional index when the name is not in the result set.
    private fun Cursor.columnIndex(name: String): Int = getColumnIndex(name)
    /**
     * The fallback index is the column's position in the SELECT of recordLateBounce, so that
     * column order must be kept.
     */
    private fun Cursor.stringAt(name: String, fallback: Int): String? = columnIndex(name).let { if (it >= 0) getString(it) else getString(fallback) }
    private fun Cursor.intAt(name: String, fallback: Int): Int = columnIndex(name).let { if (it >= 0) getInt(it) else getInt(fallback) }

    /**
     * id, account_id and state are asserted non-null and throw if NULL. last_smtp_code is checked
     * with isNull because getInt would turn NULL into 0, which would read as a retryable code.
     */
    private fun outboxJobFromCursor(c: Cursor) = with(c) { OutboxJob(stringAt("id", 0)!!, stringAt("account_id", 1)!!, stringAt("identity_id", 2), stringAt("draft_message_id", 3), stringAt("state", 4)!!, intAt("attempts", 5), stringAt("last_error", 6), (columnIndex("last_smtp_code").takeIf { it >= 0 } ?: 7).let { if (isNull(it)) null else getInt(it) }, stringAt("mail_from", 8), stringAt("rcpt_to_json", 9), stringAt("next_attempt_at", 10)) }


/*
 * Reads and writes mail data in a SQLite database through the AppDatabase helper. It covers raw
 * MIME lookup, per-account node status, storage totals, folder listing and search, folder moves,
 * thread resolution and draft saving. Message list queries are scoped by account, identity and
 * folder, and turn rows into MessageRow objects through messageFromCursor using one fixed column
 * order. Every folder move goes through moveToFolder, which reads the old folder first so that
 * leaving outbox can cancel pending sends. saveDraft relies on the identity and thread lookups to
 * complete a row before it inserts or updates it.
 */

    fun getRawMime(messageId: String): ByteArray? {
        // Returns null when no row has this id; otherwise it returns the raw_mime blob, which may
        // itself be null.
        db().rawQuery(
            "SELECT raw_mime FROM messages WHERE id=?",
            arrayOf(messageId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            return c.getBlob(0)
        }
    }

    fun getNodeStatus(accountId: String): NodeStatus? {
        db().rawQuery(
            """
            SELECT account_id, connected, mx_ready, session_id, last_error, last_heartbeat_at
            FROM node_status WHERE account_id=?
            """.trimIndent(),
            arrayOf(accountId)
        ).use { c ->
            if (!c.moveToFirst()) return null
            // connected and mx_ready are stored as integers, and only the value 1 maps to true, so
            // any other non-zero value reads as false.
            return NodeStatus(
                c.getString(0),
                c.getInt(1) == 1,
                c.getInt(2) == 1,
                c.getString(3),
                c.getString(4),
                c.getString(5)
            )
        }
    }

    /** Soma de tamanho e contagem de mensagens de uma identidade. */
    fun storageEstimate(accountId: String, identityId: String): StorageEstimate {
        var totalBytes: Long
        var count: Int
        // COALESCE turns the sum into 0 instead of NULL when the identity has no messages. For
        // example, sizes 100 and 250 give (350, 2), and no rows give (0, 0).
        db().rawQuery(
            "SELECT COALESCE(SUM(size_bytes),0), COUNT(*) FROM messages WHERE account_id=? AND identity_id=?",
            arrayOf(accountId, identityId)
        ).use { c ->
            if (c.moveToFirst()) {
                totalBytes = c.getLong(0)
                count = c.getInt(1)
            } else {
                totalBytes = 0L
                count = 0
            }
        }
        return StorageEstimate(totalBytes, count)
    }

    /** Filtro «Não lidas»: apenas mensagens não lidas da pasta. */
    fun listMessagesUnreadOnly(
        accountId: String,
        identityId: String,
        folder: String = "inbox",
        limit: Int = 200
    ): List<MessageRow> {
        val out = mutableListOf<MessageRow>()
        // The column order must match what messageFromCursor reads by index, and the same list is
        // repeated in both searchMessages queries. The limit is bound as a string argument.
        db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND identity_id=? AND folder=? AND is_read=0
            ORDER BY sort_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(accountId, identityId, folder, limit.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(messageFromCursor(c))
        }
        return out
    }

    /** Busca na pasta atual; FTS5 quando disponível, senão LIKE. */
    fun searchMessages(
        accountId: String,
        identityId: String,
        query: String,
        folder: String = "inbox",
        limit: Int = 200
    ): List<MessageRow> {
        val q = query.trim()
        // A query that is empty or only whitespace returns the plain folder listing instead of
        // running a search.
        if (q.isEmpty()) return listMessages(accountId, identityId, folder, limit)
        val out = mutableListOf<MessageRow>()
        // The trimmed query goes straight to MATCH, so FTS syntax in it applies. A syntax error
        // throws, is swallowed, and leads to the LIKE search.
        if (dbHelper.isFtsAvailable()) {
            try {
                db().rawQuery(
                    """
                    SELECT m.id, m.account_id, m.folder, m.thread_id, m.from_addr, m.to_addrs, m.subject, m.snippet,
                           m.body_text, m.body_html, m.is_read, m.is_starred, m.delivery_id, m.sha256_hex, m.size_bytes,
                           m.received_at, m.sent_at, m.sort_at, m.message_id_header, m.has_attachments,
                           m.in_reply_to, m.references_header, m.cc_addrs, m.identity_id
                    FROM messages_fts f
                    JOIN messages m ON m.id = f.message_id
                    WHERE m.account_id=? AND m.identity_id=? AND m.folder=? AND messages_fts MATCH ?
                    ORDER BY m.sort_at DESC
                    LIMIT ?
                    """.trimIndent(),
                    arrayOf(accountId, identityId, folder, q, limit.toString())
                ).use { c ->
                    while (c.moveToNext()) out.add(messageFromCursor(c))
                }
                // An empty FTS result also falls through to LIKE, so substrings that the FTS
                // tokenizer does not match can still be found.
                if (out.isNotEmpty()) return out
            } catch (_: Exception) {
                // fallback LIKE
            }
            // Clears any rows collected before an exception, so LIKE results are never mixed with
            // partial FTS results.
            out.clear()
        }
        // % and _ typed by the user are not escaped and act as LIKE wildcards. For example, "a_b"
        // also matches "axb".
        val like = "%$q%"
        db().rawQuery(
            """
            SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
                   body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
                   received_at, sent_at, sort_at, message_id_header, has_attachments,
                   in_reply_to, references_header, cc_addrs, identity_id
            FROM messages
            WHERE account_id=? AND identity_id=? AND folder=? AND (
              subject LIKE ? OR snippet LIKE ? OR from_addr LIKE ? OR body_text LIKE ?
            )
            ORDER BY sort_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(accountId, identityId, folder, like, like, like, like, limit.toString())
        ).use { c ->
            while (c.moveToNext()) out.add(messageFromCursor(c))
        }
        return out
    }

    fun moveToFolder(messageId: String, folder: String) {
        // The previous folder must be read before the update, because afterwards the row already
        // shows the new folder. If the message does not exist, this is null and the update changes
        // no rows.
        val previous = getMessage(messageId)?.folder
        db().update(
            "messages",
            ContentValues().apply {
                put("folder", folder)
                put("updated_at", TimeUtc.now())
            },
            "id=?",
            arrayOf(messageId)
        )
        // Sair de "outbox" cancela a outbox pendente dessa mensagem.
        if (previous == "outbox" && folder != "outbox") {
            // The cancel reason names the destination folder, for example "movido para trash".
            cancelOutboxForMessage(messageId, "movido para $folder")
        }
    }

    fun moveToTrash(messageId: String) {
        moveToFolder(messageId, "trash")
    }

    fun moveToArchive(messageId: String) {
        moveToFolder(messageId, "archive")
    }

    fun moveToSpam(messageId: String) {
        moveToFolder(messageId, "spam")
    }

    /**
     * Always sends the message to inbox, whatever folder it came from; restoreToInbox does the
     * same.
     */
    fun restoreFromTrash(messageId: String) {
        moveToFolder(messageId, "inbox")
    }

    fun restoreToInbox(messageId: String) {
        moveToFolder(messageId, "inbox")
    }

    /** Resolve thread_id por in_reply_to/references → thread já existente; senão gera uma nova. */
    fun resolveThreadId(
        accountId: String,
        identityId: String,
        inReplyTo: String?,
        references: String?
    ): String {
        // Order decides the result: In-Reply-To first, then References in header order, and the
        // first known id wins. Example: inReplyTo "<a>" is unknown and references is "<b> <c>"
        // with "<b>" stored, so the result is "<b>"'s thread.
        val candidates = mutableListOf<String>()
        inReplyTo?.takeIf { it.isNotBlank() }?.let { candidates += it.trim() }
        // Leading or trailing whitespace produces empty pieces when split, and the isNotBlank
        // check skips them.
        references?.split(Regex("\\s+"))?.forEach { ref ->
            if (ref.isNotBlank()) candidates += ref.trim()
        }
        for (mid in candidates) {
            findThreadByMessageIdHeader(accountId, identityId, mid)?.let { return it }
        }
        // Reached when there are no candidates or none matches a stored message, so a new thread
        // id is created.
        return Ids.thread()
    }

    fun findThreadByMessageIdHeader(
        accountId: String,
        identityId: String,
        messageIdHeader: String
    ): String? {
        // With LIMIT 1 and no ORDER BY, when several rows share the header, whichever one SQLite
        // returns first supplies the thread.
        db().rawQuery(
            """
            SELECT thread_id FROM messages
            WHERE account_id=? AND identity_id=? AND message_id_header=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, identityId, messageIdHeader)
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    // ── Rascunhos (Compose) ──────────────────────────────────────────────

    /**
     * Grava/atualiza um rascunho. A identidade vem do rascunho existente, do e-mail From
     * ou da identidade padrão da conta.
     * Passe [existingId] para atualizar um rascunho já aberto, e [attachments] para guardar
     * os anexos dele no lugar dos anteriores.
     */
    fun saveDraft(
        accountId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        cc: List<String> = emptyList(),
        bcc: List<String> = emptyList(),
        existingId: String? = null,
        threadId: String? = null,
        inReplyTo: String? = null,
        references: String? = null,
        htmlBody: String? = null,
        replyTo: String? = null,
        attachments: List<PendingAttachment>? = null
    ): String {
        val now = TimeUtc.now()
        val id = existingId ?: Ids.message()
        // If existingId is given but no such row exists, existing is null and a new draft is
        // inserted under that id.
        val existing = existingId?.let { getMessage(it) }
        // The identity is chosen in this order: the existing draft, then an identity whose email
        // matches from, then the account default. If none is found, it throws.
        val identityId = existing?.identityId
            ?: findIdentityByEmail(accountId, from)?.id
            ?: defaultIdentityId(accountId)
            ?: throw IllegalStateException("draft_identity_missing")
        val resolvedThread = threadId
            ?: existing?.threadId
            ?: resolveThreadId(accountId, identityId, inReplyTo, references)
        val values = ContentValues().apply {
            put("id", id)
            put("account_id", accountId)
            put("identity_id", identityId)
            put("folder", "drafts")
            put("thread_id", resolvedThread)
            // in_reply_to and references_header fall back to the stored values, but reply_to is
            // always overwritten, even with null.
            put("in_reply_to", inReplyTo ?: existing?.inReplyTo)
            put("references_header", references ?: existing?.referencesHeader)
            put("reply_to", replyTo)
            put("from_addr", from)
            put("to_addrs", JSONArray(to).toString())
            put("cc_addrs", if (cc.isNotEmpty()) JSONArray(cc).toString() else null)
            put("bcc_addrs", if (bcc.isNotEmpty()) JSONArray(bcc).toString() else null)
            put("subject", subject)
            put("snippet", SnippetPreview.of(bodyText, subject = subject))
            put("body_text", bodyText)
            // Sem HTML explícito, converte o texto Markdown para HTML.
            put("body_html", htmlBody ?: MarkdownHtml.toHtml(bodyText))
            put("is_read", 1)
            // Counts only the UTF-8 bytes of the body text, not the HTML or headers. For example,
            // "olá" counts as 4 bytes.
            put("size_bytes", bodyText.toByteArray().size.toLong())
            put("sort_at", now)
            put("updated_at", now)
        }
        attachments?.let { values.put("has_attachments", if (it.isEmpty()) 0 else 1) }
        if (existing == null) {
            values.put("created_at", now)
            // Set only on insert, so later saves keep the same header, and replies can find this
            // thread through findThreadByMessageIdHeader.
            values.put("message_id_header", "<$id@shipbox.local>")
            db().insertOrThrow("messages", null, values)
        } else {
            // An update leaves created_at and message_id_header as they were.
            db().update("messages", values, "id=?", arrayOf(id))
        }
        // The bytes are read before the draft's earlier attachment files and rows go, so a file
        // kept from them is copied again, under attachments/<id>/ as enqueueOutbound stores them.
        if (attachments != null) {
            val staged = attachments.map { it to File(it.absolutePath).readBytes() }
            listAttachments(id).forEach { runCatching { attachmentFile(it.storagePath).delete() } }
            db().delete("attachments", "message_id=?", arrayOf(id))
            for ((att, bytes) in staged) {
                val attId = Ids.attachment()
                val rel = "attachments/$id/${attId}_${sanitizeFilename(att.filename)}"
                File(filesDir(), rel).apply { parentFile?.mkdirs() }.writeBytes(bytes)
                db().insertOrThrow("attachments", null, ContentValues().apply {
                    put("id", attId)
                    put("message_id", id)
                    put("filename", att.filename)
                    put("mime_type", att.mimeType ?: "application/octet-stream")
                    put("size_bytes", bytes.size.toLong())
                    put("storage_path", rel)
                    put("is_inline", 0)
                    put("sha256_hex", sha256Hex(bytes))
                    put("created_at", now)
                })
            }
        }
        return id
    }

    /** Anexos de uma mensagem que existem em disco, como anexos pendentes. */
    fun attachmentsAsPending(messageId: String): List<PendingAttachment> =
        listAttachments(messageId).mapNotNull { a ->
            val file = attachmentFile(a.storagePath)
            // Attachments whose file is no longer on disk are dropped without notice. A null
            // filename falls back to "anexo".
            if (!file.isFile) null
            else PendingAttachment(a.filename ?: "anexo", a.mimeType, a.sizeBytes, file.absolutePath)
        }

/*
 * Manages sending identities and permanent message deletion, using a SQLite database reached
 * through db() and attachment files under filesDir(). All identity lookups select the same column
 * list and decode rows with identityFromCursor. Writes re-read the row through getIdentity, so
 * callers get the stored state. The default flag is cleared with clearDefaultFlags before a new
 * one is set. Trash cleanup sends every removal through deleteMessagePermanently, then
 * sweepOrphanAttachmentDirs removes per-message attachment folders that no longer match a message
 * row.
 */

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
            ContentValues().apply {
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
            ContentValues().apply {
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
            ContentValues().apply {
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

    // ─── Identities ─────────────────────────────────────────────────────────

    fun replaceIdentityEmail(identityId: String, emailRaw: String): IdentityRow {
        // The identity and its account are loaded first, so each missing row fails with its own
        // IllegalArgumentException message before anything is written.
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        val account = getAccount(identity.accountId) ?: throw IllegalArgumentException("account_not_found")
        val email = emailRaw.trim().lowercase()
        if (!email.contains("@")) throw IllegalArgumentException("invalid_email")
        // The split happens at the first "@". For "a@b@c" the local part is "a" and the domain is
        // "b@c", which then has to equal the account domain to pass.
        val local = email.substringBefore("@")
        val domain = email.substringAfter("@")
        if (local.isBlank() || domain.isBlank()) throw IllegalArgumentException("invalid_email")
        // The new address has to stay on the account's own domain. The comparison ignores case.
        if (!domain.equals(account.domain, ignoreCase = true)) {
            throw IllegalArgumentException("domain_mismatch")
        }
        // A match on this same identity is allowed, so saving an unchanged address succeeds. A
        // match on any other identity rejects the change.
        val duplicate = findIdentityByEmailAny(email)
        if (duplicate != null && duplicate.id != identityId) {
            throw IllegalArgumentException("duplicate_email")
        }
        val values = ContentValues().apply {
            put("email", email)
            put("display_name", identity.displayName?.ifBlank { null } ?: local)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "id=?", arrayOf(identityId))
        // The row is re-read so the caller gets the stored values, including the new updated_at.
        return getIdentity(identityId)!!
    }

    fun deleteIdentity(identityId: String) {
        val identity = getIdentity(identityId) ?: throw IllegalArgumentException("identity_not_found")
        // An account has to keep at least one identity. When the count is 1 or 0, nothing is
        // deleted.
        if (countIdentities(identity.accountId) <= 1) throw IllegalArgumentException("last_identity")
        // This flag is read before the delete because the row no longer exists afterwards.
        val wasDefault = identity.isDefault
        val messageIds = mutableListOf<String>()
        // Message ids are collected and the cursor is closed before any deletion starts. Each
        // permanent delete therefore runs after this query's cursor is finished.
        db().rawQuery("SELECT id FROM messages WHERE identity_id=?", arrayOf(identityId)).use { c ->
            while (c.moveToNext()) messageIds.add(c.getString(0))
        }
        // Every message tied to the identity is removed permanently before the identity row itself
        // is deleted.
        messageIds.forEach { deleteMessagePermanently(it) }
        db().delete("identities", "id=?", arrayOf(identityId))
        // Deleting the default identity promotes the first identity that listIdentities returns,
        // so the account still has a default. Deleting a non-default identity leaves the current
        // default alone.
        if (wasDefault) {
            val next = listIdentities(identity.accountId).firstOrNull()
            if (next != null) setDefaultIdentity(identity.accountId, next.id)
        }
    }

    /**
     * Sets is_default to 0 on every identity of the account, which leaves none of them marked as
     * default.
     */
    private fun clearDefaultFlags(accountId: String) {
        val values = ContentValues().apply {
            put("is_default", 0)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "account_id=?", arrayOf(accountId))
    }

    /**
     * Columns are read by position: id, account_id, email, display_name, is_default, signature_text,
     * then an optional relay_mailbox_verified. That flag is false when the cursor has only six
     * columns or the seventh is null.
     */
    private fun identityFromCursor(c: Cursor): IdentityRow =
        IdentityRow(
            id = c.getString(0),
            accountId = c.getString(1),
            email = c.getString(2),
            displayName = c.getString(3),
            isDefault = c.getInt(4) == 1,
            signatureText = c.getString(5),
            relayMailboxVerified = if (c.columnCount > 6 && !c.isNull(6)) c.getInt(6) == 1 else false,
        )

    /**
     * The flag is stored as 1 or 0. An unknown id matches no row and changes nothing.
     */
    fun setRelayMailboxVerified(identityId: String, verified: Boolean = true) {
        val values = ContentValues().apply {
            put("relay_mailbox_verified", if (verified) 1 else 0)
            put("updated_at", TimeUtc.now())
        }
        db().update("identities", values, "id=?", arrayOf(identityId))
    }

    /**
     * Matching is case-insensitive through COLLATE NOCASE on the trimmed address. It updates every
     * identity of the account that has that email.
     */
    fun setRelayMailboxVerifiedByEmail(accountId: String, email: String, verified: Boolean = true) {
        val values = ContentValues().apply {
            put("relay_mailbox_verified", if (verified) 1 else 0)
            put("updated_at", TimeUtc.now())
        }
        db().update(
            "identities",
            values,
            "account_id=? AND email=? COLLATE NOCASE",
            arrayOf(accountId, email.trim()),
        )
    }

    // ─── Outbox ─────────────────────────────────────────────────────────────

    fun getOutboxJobForMessage(messageId: String): OutboxJob? {
        // A draft can have several jobs, and only one is returned. Order is pending, then sending,
        // then failed, then cancelled, then any other state. The newest updated_at breaks ties
        // within a state.
        db().rawQuery(
            """
            SELECT id, account_id, identity_id, draft_message_id, state, attempts, last_error,
                   last_smtp_code, mail_from, rcpt_to_json, next_attempt_at
            FROM outbox
            WHERE draft_message_id=?
            ORDER BY CASE state
                WHEN 'pending' THEN 0 WHEN 'sending' THEN 1 WHEN 'failed' THEN 2
                WHEN 'cancelled' THEN 3 ELSE 4 END,
                updated_at DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(messageId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return outboxJobFromCursor(c)
        }
    }

    /**
     * The job is parked as failed with no next_attempt_at, and the error is cut to 500 characters.
     * There is no state guard, so this applies to a job in any state.
     */
    fun markOutboxDeadLetter(jobId: String, error: String) {
        val values = ContentValues().apply {
            put("state", "failed")
            put("last_error", error.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update("outbox", values, "id=?", arrayOf(jobId))
    }

    /**
     * Only pending or failed jobs that are neither relay_queued nor delivery_uncertain can be
     * cancelled. Any other job matches zero rows and stays unchanged, with no signal to the
     * caller.
     */
    fun cancelOutboxJob(jobId: String, reason: String = "cancelled") {
        val values = ContentValues().apply {
            put("state", "cancelled")
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        db().update(
            "outbox",
            values,
            "id=? AND state IN ('pending','failed') AND relay_queued=0 AND delivery_uncertain=0",
            arrayOf(jobId),
        )
    }

    /**
     * The same guard is applied to every job of the draft. The result is true when at least one
     * row changed.
     */
    fun cancelOutboxForMessage(messageId: String, reason: String = "cancelled"): Boolean {
        val values = ContentValues().apply {
            put("state", "cancelled")
            put("last_error", reason.take(500))
            put("updated_at", TimeUtc.now())
            putNull("next_attempt_at")
        }
        return db().update(
            "outbox",
            values,
            "draft_message_id=? AND state IN ('pending','failed') AND relay_queued=0 AND delivery_uncertain=0",
            arrayOf(messageId),
        ) > 0
    }

    /**
     * An unknown job id returns all four options as false.
     */
    fun outboxManualOptions(jobId: String): OutboxManualOptions {
        db().rawQuery(
            "SELECT state, attempts, relay_queued, delivery_uncertain FROM outbox WHERE id=?",
            arrayOf(jobId),
        ).use { c ->
            if (!c.moveToFirst()) return OutboxManualOptions(false, false, false, false)
            val state = c.getString(0)
            val attempts = c.getInt(1)
            val relayQueued = c.getInt(2) != 0
            val uncertain = c.getInt(3) != 0
            // If relay_queued or delivery_uncertain is set, the job may already have been handed
            // off, so every manual action is refused.
            val notRelayAccepted = !relayQueued && !uncertain
            // Example: a failed job with 3 attempts allows retry, resend and edit-recipients but
            // not discard, which needs a pending job not yet tried. At 8 attempts, retry also
            // turns false.
            return OutboxManualOptions(
                canDiscard = notRelayAccepted && state == "pending" && attempts == 0,
                canRetry = notRelayAccepted && state == "failed" && attempts < 8,
                canResend = notRelayAccepted && state == "failed",
                canEditRecipients = notRelayAccepted && state in setOf("pending", "failed"),
            )
        }
    }

    /**
     * The attempt count is kept, so this update stops matching once attempts reaches 8. Setting
     * next_attempt_at to now makes the job due immediately.
     */
    fun retryOutboxJob(jobId: String): Boolean {
        val values = ContentValues().apply {
            put("state", "pending")
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        return db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND state='failed' AND attempts<8",
            arrayOf(jobId),
        ) > 0
    }

    /** Puts a failed outbox job back to pending with its attempt count reset. */
    fun resendOutboxJob(jobId: String): Boolean {
        // There is no attempts limit in the WHERE clause, so a job that hit 8 attempts can still
        // be put back in the queue this way.
        val values = ContentValues().apply {
            put("state", "pending")
            put("attempts", 0)
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        return db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND state='failed'",
            arrayOf(jobId),
        ) > 0
    }

    fun updateOutboxRecipients(jobId: String, rcpts: List<String>): Boolean {
        // An empty recipient list changes nothing and returns false.
        if (rcpts.isEmpty()) return false
        val values = ContentValues().apply {
            put("rcpt_to_json", JSONArray(rcpts).toString())
            put("state", "pending")
            put("updated_at", TimeUtc.now())
            put("next_attempt_at", TimeUtc.now())
            putNull("last_error")
            putNull("last_smtp_code")
        }
        // New recipients are accepted only by a pending job with zero attempts that is neither
        // relay_queued nor delivery_uncertain.
        val updated = db().update(
            "outbox",
            values,
            "id=? AND delivery_uncertain=0 AND relay_queued=0 AND attempts=0 AND state='pending'",
            arrayOf(jobId),
        )
        // After the job changes, the draft message's to_addrs is synced to the same list, and its
        // stored MIME is dropped so that ensureOutboundMime builds it again with the new To header.
        // A job with a null draft_message_id updates only the outbox row.
        if (updated > 0) {
            db().rawQuery("SELECT draft_message_id FROM outbox WHERE id=?", arrayOf(jobId)).use { c ->
                if (c.moveToFirst()) {
                    val mid = c.getString(0)
                    if (mid != null) {
                        val mv = ContentValues().apply {
                            put("to_addrs", JSONArray(rcpts).toString())
                            putNull("raw_mime")
                            put("updated_at", TimeUtc.now())
                        }
                        db().update("messages", mv, "id=?", arrayOf(mid))
                    }
                }
            }
        }
        return updated > 0
    }

    fun oldestOutboxAttention(accountId: String, identityId: String): OutboxAttention? {
        // Jobs created 120 seconds ago or earlier are picked up as needing attention even without
        // any error.
        val stuckBefore = TimeUtc.minusSeconds(120L)
        // Rows with hard conditions (uncertain delivery, 8 or more attempts, SMTP code 500 or
        // above) sort first, and within each group the oldest created_at comes first.
        db().rawQuery(
            """
            SELECT draft_message_id, state, last_error, last_smtp_code, attempts,
                   delivery_uncertain
            FROM outbox
            WHERE account_id=? AND identity_id=? AND draft_message_id IS NOT NULL
              AND state IN ('pending','sending','failed')
              AND (delivery_uncertain=1 OR attempts>=8 OR last_smtp_code>=500
                   OR created_at<=?)
            ORDER BY CASE WHEN delivery_uncertain=1 OR attempts>=8
                               OR last_smtp_code>=500 THEN 0 ELSE 1 END,
                     created_at ASC
            LIMIT 1
            """.trimIndent(),
            arrayOf(accountId, identityId, stuckBefore),
        ).use { c ->
            if (!c.moveToFirst()) return null
            val smtpCode = if (c.isNull(3)) null else c.getInt(3)
            val attempts = c.getInt(4)
            val uncertain = c.getInt(5) == 1
            // Hardness is recomputed from the row. Example: not uncertain, 2 attempts, code 421
            // gives hard false, so the row was chosen only for its age. Code 550 gives hard true.
            val hard = uncertain || attempts >= 8 || (smtpCode != null && smtpCode >= 500)
            return OutboxAttention(c.getString(0), hard, c.getString(2), smtpCode)
        }
    }

    fun countOutboxJobs(accountId: String, identityId: String): OutboxCounts {
        // reclaimStuckSending is run with its default argument before the rows are read.
        reclaimStuckSending()
        var active = 0
        var attention = 0
        db().rawQuery(
            """
            SELECT state, attempts, last_smtp_code FROM outbox
            WHERE account_id=? AND identity_id=? AND state IN ('pending','sending','failed')
            """.trimIndent(),
            arrayOf(accountId, identityId),
        ).use { c ->
            while (c.moveToNext()) {
                val state = c.getString(0)
                val attempts = c.getInt(1)
                val code = if (c.isNull(2)) null else c.getInt(2)
                // A row counts as attention if it is failed, has 8 or more attempts, or has an
                // SMTP code of 500 or above. A pending row with code 550 therefore counts as
                // attention, and every other pending or sending row counts as active.
                if (attempts >= 8 || (code != null && code >= 500) || state == "failed") attention++ else active++
            }
        }
        return OutboxCounts(active, attention)
    }

/*
 * Reads and writes the mail app's account, Copilot and message data in the local SQLite database,
 * mapping cursor rows into model objects by column position. Each getter runs one parameterised
 * query and returns null or an empty list when nothing matches. The upserts either look the row up
 * first or try an update and insert when no row changed, and they stamp `updated_at` with
 * `TimeUtc.now()`. `saveCopilotConfiguration` combines the provider, brain and policy upserts in
 * one transaction, after cross-checking that all three belong to the same identity.
 */
    /** Addresses that are verified for at least one account. */
    fun listVerifiedEmailsAcrossAccounts(): List<String> =
        listDistinctEmails()
            .filter { it.second.relayMailboxVerified }
            .map { it.second.email.trim().lowercase() }
            .filter { it.contains("@") }
            .distinct()

    /** Accounts whose DNS setup is still pending. */
    fun listAccountsWithPendingDns(): List<Account> =
        listAccounts().filter { acc -> acc.isDnsPending() }

    /**
     * A null node or a missing heartbeat counts as stale, and so does a heartbeat string that
     * `Instant.parse` rejects. Otherwise the age is the current epoch milliseconds minus the
     * heartbeat's. With the default 90_000, a heartbeat 60 s old gives 60_000 and is fresh, while
     * one 120 s old gives 120_000 and is not.
     */
    fun isHeartbeatFresh(node: NodeStatus?, maxAgeMs: Long = 90_000): Boolean {
        val hb = node?.lastHeartbeatAt ?: return false
        return try {
            val t = Instant.parse(hb).toEpochMilli()
            Instant.now().toEpochMilli() - t <= maxAgeMs
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Presence needs both a ready MX flag and a fresh heartbeat from the same node row, and an
     * absent row gives false.
     */
    fun isPresenceBoundFromNode(accountId: String): Boolean {
        val node = getNodeStatus(accountId) ?: return false
        return node.mxReady && isHeartbeatFresh(node)
    }

    /**
     * Cursor indexes follow the SELECT column order, so both must change together. Returning from
     * inside `use` still closes the cursor. A null mode reads as "off", the flags are true only
     * for a stored 1, and the three size limits stay null when their columns are NULL.
     */
    fun getAgentPolicy(identityId: String): AgentPolicy? {
        val db = db()
        db.rawQuery(
            """
SELECT identity_id, ai_enabled, mode, provider_kind, provider_config_id,
       require_payload_preview,
       prompt_template_version, max_thread_chars, max_fts_snippets, max_snippet_chars
FROM agent_policy WHERE identity_id=?
            """.trimIndent(),
            arrayOf(identityId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return AgentPolicy(
                identityId = c.getString(0),
                aiEnabled = c.getInt(1) == 1,
                mode = c.getString(2) ?: "off",
                providerKind = c.getString(3),
                providerConfigId = c.getString(4),
                requirePayloadPreview = c.getInt(5) == 1,
                promptTemplateVersion = c.getString(6),
                maxThreadChars = if (c.isNull(7)) null else c.getInt(7),
                maxFtsSnippets = if (c.isNull(8)) null else c.getInt(8),
                maxSnippetChars = if (c.isNull(9)) null else c.getInt(9),
            )
        }
    }

    /**
     * Any mode other than off, draft or auto fails the `require` with IllegalArgumentException
     * before anything is written.
     */
    fun upsertAgentPolicy(policy: AgentPolicy) {
        require(policy.mode == "off" || policy.mode == "draft" || policy.mode == "auto") {
            "mode must be off|draft|auto"
        }
        val now = TimeUtc.now()
        // This lookup decides between insert and update, and also whether `created_at` is set, so
        // the creation time is written only once.
        val existing = getAgentPolicy(policy.identityId)
        val cv = ContentValues().apply {
            put("identity_id", policy.identityId)
            put("ai_enabled", if (policy.aiEnabled) 1 else 0)
            put("mode", policy.mode)
            put("provider_kind", policy.providerKind)
            put("provider_config_id", policy.providerConfigId)
            put("require_payload_preview", if (policy.requirePayloadPreview) 1 else 0)
            put("prompt_template_version", policy.promptTemplateVersion)
            // Null limits are left out of the values. On update that leaves the stored column as
            // it was, and on insert the column takes its table default.
            policy.maxThreadChars?.let { put("max_thread_chars", it) }
            policy.maxFtsSnippets?.let { put("max_fts_snippets", it) }
            policy.maxSnippetChars?.let { put("max_snippet_chars", it) }
            put("updated_at", now)
            if (existing == null) put("created_at", now)
        }
        val db = db()
        if (existing == null) {
            db.insertOrThrow("agent_policy", null, cv)
        } else {
            db.update("agent_policy", cv, "identity_id=?", arrayOf(policy.identityId))
        }
    }

    fun getIdentityBrain(identityId: String): IdentityBrain? {
        val db = db()
        db.rawQuery(
            "SELECT identity_id, tone, language, never_do, signature, personalization_markdown, personalization_included FROM identity_brain WHERE identity_id=?",
            arrayOf(identityId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            // `personalizationIncluded` is true only when the column is non-NULL and non-zero.
            return IdentityBrain(
                identityId = c.getString(0),
                tone = c.getString(1),
                language = c.getString(2),
                neverDo = c.getString(3),
                signature = c.getString(4),
                personalizationMarkdown = c.getString(5),
                personalizationIncluded = !(c.isNull(6) || c.getInt(6) == 0),
            )
        }
    }

    /**
     * This tries an update first and inserts only when no row matched. Because `identity_id` is
     * already in the values, the same values serve both paths, and `created_at` is never set here.
     */
    fun upsertIdentityBrain(brain: IdentityBrain) {
        val now = TimeUtc.now()
        val cv = ContentValues().apply {
            put("identity_id", brain.identityId)
            put("tone", brain.tone)
            put("language", brain.language)
            put("never_do", brain.neverDo)
            put("signature", brain.signature)
            // `put` returns Unit, so the elvis branch runs only when the markdown is null or
            // blank, and it stores NULL rather than an empty string.
            brain.personalizationMarkdown?.takeIf { it.isNotBlank() }?.let { put("personalization_markdown", it.trim()) }
                ?: putNull("personalization_markdown")
            val hasPersonalization = !brain.personalizationMarkdown.isNullOrBlank()
            // The included flag is stored as 1 only if the caller asked for it and there is
            // non-blank text. For example, included=true with markdown "  " stores 0.
            put("personalization_included", if (brain.personalizationIncluded && hasPersonalization) 1 else 0)
            put("updated_at", now)
        }
        val db = db()
        val updated = db.update("identity_brain", cv, "identity_id=?", arrayOf(brain.identityId))
        if (updated == 0) {
            db.insertOrThrow("identity_brain", null, cv)
        }
    }

    /** Saves optional personalization without touching tone, language, never-do, or signature. */
    fun saveIdentityPersonalization(identityId: String, markdown: String?, included: Boolean) {
        // Line endings are normalised to LF and the text is trimmed, with blank text becoming
        // null. For example, " a\r\nb\r " becomes "a\nb", and "\r\n" becomes null.
        val normalized = markdown?.replace("\r\n", "\n")?.replace('\r', '\n')?.trim()?.takeIf { it.isNotBlank() }
        val now = TimeUtc.now()
        val cv = ContentValues().apply {
            if (normalized == null) putNull("personalization_markdown") else put("personalization_markdown", normalized)
            put("personalization_included", if (included && normalized != null) 1 else 0)
            put("updated_at", now)
        }
        val db = db()
        val updated = db.update("identity_brain", cv, "identity_id=?", arrayOf(identityId))
        if (updated == 0) {
            // The key is added only for the insert path, so a new row gets just these columns plus
            // table defaults for tone, language and the rest.
            cv.put("identity_id", identityId)
            db.insertOrThrow("identity_brain", null, cv)
        }
    }

    fun getLlmProvider(id: String): LlmProviderConfig? {
        val db = db()
        db.rawQuery(
            """
SELECT id, identity_id, account_id, kind, display_name, base_url, model,
       secret_ref, extra_headers_json, timeout_ms, max_tokens
FROM llm_provider_config WHERE id=?
            """.trimIndent(),
            arrayOf(id),
        ).use { c ->
            if (!c.moveToFirst()) return null
            return providerFromCursor(c)
        }
    }

    /**
     * When both filters are given, `identityId` wins over `accountId`. Each filtered query also
     * returns shared rows whose matching column is NULL, and every result is ordered
     * newest-updated first. The unfiltered case passes null arguments because its SQL has no
     * placeholders.
     */
    fun listLlmProviders(identityId: String? = null, accountId: String? = null): List<LlmProviderConfig> {
        val db = db()
        val list = mutableListOf<LlmProviderConfig>()
        val (sql, args) = when {
            identityId != null -> Pair(
                "SELECT id, identity_id, account_id, kind, display_name, base_url, model, secret_ref, extra_headers_json, timeout_ms, max_tokens FROM llm_provider_config WHERE identity_id=? OR identity_id IS NULL ORDER BY updated_at DESC",
                arrayOf(identityId),
            )
            accountId != null -> Pair(
                "SELECT id, identity_id, account_id, kind, display_name, base_url, model, secret_ref, extra_headers_json, timeout_ms, max_tokens FROM llm_provider_config WHERE account_id=? OR account_id IS NULL ORDER BY updated_at DESC",
                arrayOf(accountId),
            )
            else -> Pair(
                "SELECT id, identity_id, account_id, kind, display_name, base_url, model, secret_ref, extra_headers_json, timeout_ms, max_tokens FROM llm_provider_config ORDER BY updated_at DESC",
                null,
            )
        }
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) list.add(providerFromCursor(c))
        }
        return list
    }

    /**
     * This relies on the column order that `getLlmProvider` and all three list queries share. A
     * change to any SELECT must keep the indexes 0 to 10 aligned.
     */
    private fun providerFromCursor(c: Cursor) = LlmProviderConfig(
        id = c.getString(0),
        identityId = c.getString(1),
        accountId = c.getString(2),
        kind = c.getString(3),
        displayName = c.getString(4),
        baseUrl = c.getString(5),
        model = c.getString(6),
        secretRef = c.getString(7),
        extraHeadersJson = c.getString(8),
        timeoutMs = if (c.isNull(9)) null else c.getInt(9),
        maxTokens = if (c.isNull(10)) null else c.getInt(10),
    )

    fun upsertLlmProvider(config: LlmProviderConfig) {
        // Kinds outside `SUPPORTED_LLM_KINDS` are rejected before any read or write.
        require(config.kind in SUPPORTED_LLM_KINDS) { "provider kind must be xai|openai_compatible" }
        val now = TimeUtc.now()
        val cv = ContentValues().apply {
            put("id", config.id)
            put("identity_id", config.identityId)
            put("account_id", config.accountId)
            put("kind", config.kind)
            put("display_name", config.displayName)
            put("base_url", config.baseUrl)
            put("model", config.model)
            put("secret_ref", config.secretRef)
            put("extra_headers_json", config.extraHeadersJson)
            config.timeoutMs?.let { put("timeout_ms", it) }
            config.maxTokens?.let { put("max_tokens", it) }
            put("updated_at", now)
        }
        // An existing id is updated in place, keeping its original `created_at`, and a new id is
        // inserted with `created_at` equal to `updated_at`.
        val existing = getLlmProvider(config.id)
        val db = db()
        if (existing == null) {
            cv.put("created_at", now)
            db.insertOrThrow("llm_provider_config", null, cv)
        } else {
            db.update("llm_provider_config", cv, "id=?", arrayOf(config.id))
        }
    }

    /** Persists Copilot brain, policy, and provider as one local transaction. */
    fun saveCopilotConfiguration(
        provider: LlmProviderConfig?,
        brain: IdentityBrain,
        policy: AgentPolicy,
    ) {
        // All consistency checks run before the transaction opens, so a mismatch throws without
        // touching the database. A null provider is accepted only when AI is disabled.
        require(brain.identityId == policy.identityId) { "brain and policy must belong to the same identity" }
        if (provider == null) require(!policy.aiEnabled) { "enabled Copilot requires a provider" }
        else {
            require(provider.identityId == policy.identityId) { "provider and policy must belong to the same identity" }
            require(policy.providerConfigId == provider.id) { "policy must reference the saved provider" }
            require(provider.kind in SUPPORTED_LLM_KINDS) { "provider kind must be xai|openai_compatible" }
        }
        val db = db()
        // The provider is upserted first, then the brain, then the policy. If any of them throws,
        // `setTransactionSuccessful` is skipped and `endTransaction` rolls back the writes made on
        // this database.
        db.beginTransaction()
        try {
            provider?.let(::upsertLlmProvider); upsertIdentityBrain(brain); upsertAgentPolicy(policy)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * This returns at most `limit` messages of one thread, scoped by account and identity, with
     * the newest `sort_at` first. The limit is bound as a string argument, as `rawQuery` requires.
     */
    fun listThreadMessages(accountId: String, identityId: String, threadId: String, limit: Int = 40): List<MessageRow> {
        val db = db()
        val out = mutableListOf<MessageRow>()
        db.rawQuery(
            """
SELECT id, account_id, folder, thread_id, from_addr, to_addrs, subject, snippet,
       body_text, body_html, is_read, is_starred, delivery_id, sha256_hex, size_bytes,
       received_at, sent_at, sort_at, message_id_header, has_attachments,
       in_reply_to, references_header, cc_addrs, identity_id
FROM messages
WHERE account_id=? AND identity_id=? AND thread_id=?
ORDER BY sort_at DESC
LIMIT ?
            """.trimIndent(),
            arrayOf(accountId, identityId, threadId, limit.toString()),
        ).use { c -> while (c.moveToNext()) out.add(messageFromCursor(c)) }
        return out
    }

/*
 * Stores and moves mail drafts, outbox entries and assisted-generation audit rows in a SQLite
 * database, using ContentValues writes and raw queries. A reply draft is inserted into the drafts
 * folder. Its raw MIME is built and hashed on demand, and then the draft is moved to the outbox
 * together with a pending outbox row in one transaction. The agent_runs methods record a run from
 * pending through running to a terminal status. Later reads use those rows to tell whether a draft
 * came from a run, or whether a thread already had a successful automatic send.
 */

    fun createDraftReply(
        accountId: String,
        identityId: String?,
        threadId: String,
        from: String,
        to: List<String>,
        subject: String,
        bodyText: String,
        inReplyTo: String?,
    ): String {
        // One timestamp feeds sort_at, created_at and updated_at, so the three match exactly on a
        // new draft.
        val now = TimeUtc.now()
        val id = Ids.message()
        // The Message-ID is derived from the generated id, and ensureOutboundMime falls back to
        // the same form when this column is null.
        val msgIdHeader = "<$id@shipbox.local>"
        val v = ContentValues().apply {
            put("id", id)
            put("account_id", accountId)
            put("identity_id", identityId)
            put("folder", "drafts")
            put("thread_id", threadId)
            put("message_id_header", msgIdHeader)
            put("in_reply_to", inReplyTo)
            put("from_addr", from)
            // Recipients are stored as JSON array text, and enqueueDraftForAutomaticSend copies
            // this text unchanged into the outbox rcpt_to_json column.
            put("to_addrs", JSONArray(to).toString())
            put("subject", subject)
            put("snippet", SnippetPreview.of(bodyText, subject = subject))
            put("body_text", bodyText)
            put("body_html", MarkdownHtml.toHtml(bodyText))
            put("is_read", 1)
            // This is the UTF-8 byte length of the plain body (for example "olá" gives 4), and
            // ensureOutboundMime later replaces it with the size of the built MIME.
            put("size_bytes", bodyText.toByteArray(Charsets.UTF_8).size.toLong())
            put("sort_at", now)
            put("created_at", now)
            put("updated_at", now)
        }
        // insertOrThrow raises on a constraint failure, so the caller never receives an id for a
        // row that was not written.
        db().insertOrThrow("messages", null, v)
        return id
    }

    /**
     * Repeat calls are cheap because stored raw MIME is reused. A missing message returns silently
     * without writing anything.
     */
    fun ensureOutboundMime(messageId: String) {
        val existing = getRawMime(messageId)
        // A stored but empty byte array counts as absent, so the MIME is rebuilt in that case.
        if (existing != null && existing.isNotEmpty()) return
        val summary = getMessage(messageId) ?: return
        val to = parseAddressList(summary.toAddrs)
        val cc = parseAddressList(summary.ccAddrs)
        val msgIdHeader = summary.messageIdHeader ?: "<$messageId@shipbox.local>"
        val from = summary.fromAddr
        val subject = summary.subject ?: ""
        val text = summary.bodyText ?: ""
        val html = summary.bodyHtml
        // Collect the attachments whose files still exist on disk
        val attachments = listAttachments(messageId).mapNotNull { att ->
            val f = attachmentFile(att.storagePath)
            if (!f.isFile) return@mapNotNull null
            // When metadata is missing, the filename defaults to "anexo" and the type defaults to
            // application/octet-stream. The file bytes are read fully into memory.
            MimeAttachmentPart(
                filename = att.filename ?: "anexo",
                mimeType = att.mimeType ?: "application/octet-stream",
                bytes = f.readBytes(),
            )
        }
        // Bcc is always passed empty here. In-Reply-To and References come from the stored row, so
        // the reply keeps its thread headers.
        val raw = buildMime(
            from = from,
            to = to,
            cc = cc,
            bcc = emptyList(),
            subject = subject,
            body = text,
            bodyHtml = html,
            messageId = msgIdHeader,
            attachments = attachments,
            inReplyTo = summary.inReplyTo,
            references = summary.referencesHeader,
        )
        val db = db()
        val v = ContentValues().apply {
            put("raw_mime", raw)
            // The hash and the size are both taken from the same raw bytes, so they always
            // describe the stored MIME and not the plain body.
            put("sha256_hex", sha256Hex(raw))
            put("size_bytes", raw.size.toLong())
            put("updated_at", TimeUtc.now())
        }
        db.update("messages", v, "id=?", arrayOf(messageId))
    }

    /** Move draft to outbox and queue it for automatic send. Returns outbox id. */
    fun enqueueDraftForAutomaticSend(draftMessageId: String): String {
        // DraftEnvelope holds the envelope fields read before the transaction, so the outbox row
        // can be built after the folder move.
        // The draft is read first and must still be in drafts. Otherwise IllegalArgumentException
        // is thrown before anything is written.
        val draft = db().rawQuery(
            """
            SELECT account_id, identity_id, from_addr, to_addrs
            FROM messages
            WHERE id=? AND folder='drafts'
            """.trimIndent(),
            arrayOf(draftMessageId),
        ).use { c ->
            if (!c.moveToFirst()) throw IllegalArgumentException("draft_not_found")
            DraftEnvelope(
                accountId = c.getString(0),
                identityId = c.getString(1),
                from = c.getString(2),
                recipientsJson = c.getString(3),
            )
        }
        // The MIME is built before the transaction starts, while the message is still in drafts.
        ensureOutboundMime(draftMessageId)
        val now = TimeUtc.now()
        val outboxId = Ids.outbox()
        // The folder move and the outbox insert commit together. Any throw skips
        // setTransactionSuccessful, so endTransaction rolls both back.
        db().beginTransaction()
        try {
            val v = ContentValues().apply {
                put("folder", "outbox")
                put("updated_at", now)
            }
            val n = db().update(
                "messages",
                v,
                "id=? AND folder='drafts'",
                arrayOf(draftMessageId),
            )
            // The folder condition is checked again inside the transaction. If the draft left
            // drafts after the first read, n is 0 and nothing is committed.
            if (n != 1) throw IllegalStateException("draft_not_found")
            val ob = ContentValues().apply {
                put("id", outboxId)
                put("account_id", draft.accountId)
                put("identity_id", draft.identityId)
                put("draft_message_id", draftMessageId)
                put("state", "pending")
                put("attempts", 0)
                put("mail_from", draft.from)
                put("rcpt_to_json", draft.recipientsJson)
                // next_attempt_at is set to now with attempts at 0, so the entry is due at once.
                put("next_attempt_at", now)
                put("created_at", now)
                put("updated_at", now)
            }
            db().insertOrThrow("outbox", null, ob)
            db().setTransactionSuccessful()
        } finally {
            db().endTransaction()
        }
        return outboxId
    }

    /** Auditoria local de geração assistida. */
    fun insertAgentRunPending(
        runId: String,
        identityId: String,
        accountId: String,
        threadId: String?,
        mode: String = "draft",
        providerKind: String?,
        model: String?,
        promptTemplateVersion: String?,
        policySnapshotJson: String?,
    ) {
        val now = TimeUtc.now()
        // The mode is checked before any write, and only draft or auto is accepted.
        if (mode != "draft" && mode != "auto") {
            throw IllegalArgumentException("agent run mode must be draft|auto")
        }
        val v = ContentValues().apply {
            put("run_id", runId)
            put("identity_id", identityId)
            put("account_id", accountId)
            put("thread_id", threadId)
            put("mode", mode)
            put("status", "pending")
            put("provider_kind", providerKind)
            put("model", model)
            put("prompt_template_version", promptTemplateVersion)
            put("policy_snapshot_json", policySnapshotJson)
            put("started_at", now)
            put("created_at", now)
        }
        db().insertOrThrow("agent_runs", null, v)
    }

    /**
     * started_at is overwritten here, so it records when running began rather than when the
     * pending row was inserted.
     */
    fun markAgentRunRunning(runId: String) {
        val v = ContentValues().apply {
            put("status", "running")
            put("started_at", TimeUtc.now())
        }
        db().update("agent_runs", v, "run_id=?", arrayOf(runId))
    }

    fun completeAgentRun(
        runId: String,
        status: String,
        resultDraftId: String? = null,
        toolsInvokedJson: String? = null,
        payloadPreviewJson: String? = null,
        payloadSha256: String? = null,
        payloadTruncated: Boolean = false,
        errorCode: String? = null,
        errorMessage: String? = null,
        latencyMs: Int? = null,
        tokensIn: Int? = null,
        tokensOut: Int? = null,
        userConfirmedPreview: Boolean? = null,
    ) {
        // Only a terminal status is accepted, so pending or running cannot be set through this
        // method.
        val terminal = setOf("succeeded", "failed", "cancelled")
        if (status !in terminal) throw IllegalArgumentException("terminal status required")
        val now = TimeUtc.now()
        val v = ContentValues().apply {
            put("status", status)
            put("ended_at", now)
            put("result_draft_id", resultDraftId)
            put("tools_invoked_json", toolsInvokedJson)
            put("payload_preview_json", payloadPreviewJson)
            put("payload_sha256", payloadSha256)
            put("payload_truncated_flag", if (payloadTruncated) 1 else 0)
            put("error_code", errorCode)
            // The error message is cut to its first 500 characters, and null stays null.
            put("error_message", errorMessage?.take(500))
            // The metric columns are only written when a value is given. This keeps any existing
            // value, while the columns above are always written, so a null clears them.
            if (latencyMs != null) put("latency_ms", latencyMs)
            if (tokensIn != null) put("tokens_in", tokensIn)
            if (tokensOut != null) put("tokens_out", tokensOut)
            if (userConfirmedPreview != null) {
                put("user_confirmed_preview", if (userConfirmedPreview) 1 else 0)
            }
        }
        db().update("agent_runs", v, "run_id=?", arrayOf(runId))
    }

    /**
     * Returns null when no row matches runId.
     */
    fun getAgentRun(runId: String): AgentRun? =
        db().rawQuery(
            """
            SELECT run_id, identity_id, account_id, thread_id, mode, status, provider_kind, model,
                   result_draft_id, error_code, error_message, latency_ms, tools_invoked_json, created_at
            FROM agent_runs WHERE run_id=?
            """.trimIndent(),
            arrayOf(runId),
        ).use { c ->
            if (!c.moveToFirst()) return null
            AgentRun(
                runId = c.getString(0),
                identityId = c.getString(1),
                accountId = c.getString(2),
                threadId = c.getString(3),
                mode = c.getString(4),
                status = c.getString(5),
                providerKind = c.getString(6),
                model = c.getString(7),
                resultDraftId = c.getString(8),
                errorCode = c.getString(9),
                errorMessage = c.getString(10),
                latencyMs = if (c.isNull(11)) null else c.getInt(11),
                toolsInvokedJson = c.getString(12),
                createdAt = c.getString(13),
            )
        }

    /**
     * Returns runs newest first by created_at. The limit is bound as a string argument, for
     * example "20".
     */
    fun listAgentRuns(identityId: String, limit: Int = 20): List<AgentRun> {
        val out = mutableListOf<AgentRun>()
        db().rawQuery(
            """
            SELECT run_id, identity_id, account_id, thread_id, mode, status, provider_kind, model,
                   result_draft_id, error_code, error_message, latency_ms, tools_invoked_json, created_at
            FROM agent_runs WHERE identity_id=?
            ORDER BY created_at DESC LIMIT ?
            """.trimIndent(),
            arrayOf(identityId, limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                out += AgentRun(
                    runId = c.getString(0),
                    identityId = c.getString(1),
                    accountId = c.getString(2),
                    threadId = c.getString(3),
                    mode = c.getString(4),
                    status = c.getString(5),
                    providerKind = c.getString(6),
                    model = c.getString(7),
                    resultDraftId = c.getString(8),
                    errorCode = c.getString(9),
                    errorMessage = c.getString(10),
                    latencyMs = if (c.isNull(11)) null else c.getInt(11),
                    toolsInvokedJson = c.getString(12),
                    createdAt = c.getString(13),
                )
            }
        }
        return out
    }

    /** True if this Drafts message was produced by a local agent_runs row. */
    fun isAiDraft(draftMessageId: String): Boolean =
        db().rawQuery(
            """
            SELECT 1 FROM agent_runs
            WHERE result_draft_id=? LIMIT 1
            """.trimIndent(),
            arrayOf(draftMessageId),
        ).use { it.moveToFirst() }

    /** Descartar rascunho (em Rascunhos ou na caixa de saída): cancela o envio pendente e purga. */
    fun discardDraft(messageId: String): Boolean {
        // Returns false, without cancelling or deleting anything, when the message is missing or
        // is in a folder other than drafts or outbox.
        val s = getMessage(messageId) ?: return false
        if (s.folder != "drafts" && s.folder != "outbox") return false
        // The pending send is cancelled before the delete. The return value of the delete becomes
        // the result.
        cancelOutboxForMessage(messageId, "rascunho descartado")
        return deleteMessagePermanently(messageId)
    }

    /** Há envio automático bem-sucedido nesta thread nas últimas N horas? */
    fun hasRecentAutomaticRun(threadId: String, windowHours: Long = 24): Boolean {
        // With the default of 24 hours, the cutoff is 86400 seconds before now, as an ISO-8601
        // Instant string.
        val cutoff = Instant.now().minusSeconds(windowHours * 3600).toString()
        // Only successful auto runs whose tools JSON contains the substring queue_send count.
        // ifnull makes a NULL column yield 0 from instr, and created_at is compared with the
        // cutoff as text.
        return db().rawQuery(
            """
            SELECT 1 FROM agent_runs
            WHERE thread_id=? AND status='succeeded' AND mode='auto'
              AND instr(ifnull(tools_invoked_json,''), 'queue_send') > 0
              AND created_at>=?
            LIMIT 1
            """.trimIndent(),
            arrayOf(threadId, cutoff),
        ).use { it.moveToFirst() }
    }

/*
 * Nested value types describe outbox counts, manual-action flags and per-message attention
 * details, plus the outcome of storing an inbound message.
 */
    data class OutboxManualOptions(
        val canEditRecipients: Boolean,
        val canRetry: Boolean,
        val canResend: Boolean,
        val canDiscard: Boolean
    )

    data class OutboxCounts(
        val pending: Int,
        val failures: Int
    ) {
        /**
         * Recomputed on every read, so 3 pending and 2 failures give 5.
         */
        val unsent: Int get() = pending + failures
    }

    data class OutboxAttention(
        val messageId: String,
        val isFailure: Boolean,
        val reason: String?,
        val smtpCode: Int?
    )

    data class InboundStoreResult(
        val messageId: String,
        val sha256: String,
        val duplicate: Boolean,
        val lateBounce: LateBounce? = null
    )

    data class LateBounce(
        val sentMessageId: String,
        val recipients: List<String>
    )
}
