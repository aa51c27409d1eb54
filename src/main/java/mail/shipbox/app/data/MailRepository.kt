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
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.TimeUtc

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
    private val SUPPORTED_LLM_KINDS = setOf("xai", "openai_compatible")
  }

  private val appContext: Context = context.applicationContext
  private val dbHelper = AppDatabase.get(context)
  /**
   * A getter rather than a stored value, so each use reads dbHelper.writableDatabase again.
   */
  private val db get() = dbHelper.writableDatabase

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
      db.update(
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
      db.update(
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
    val inserted = db.insertWithOnConflict("accounts", null, values, SQLiteDatabase.CONFLICT_ABORT)
    // insertWithOnConflict returns -1 when CONFLICT_ABORT rejects the row, for example when the id
    // already exists.
    if (inserted == -1L) {
      val updated = db.update(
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
        val oid = Ids.identity()
        db.insertOrThrow(
          "identities",
          null,
          ContentValues().apply {
            put("id", oid)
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
    db.insertWithOnConflict(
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
    db.update("accounts", ContentValues().apply {
      put("dns_state", safe)
      put("updated_at", TimeUtc.now())
    }, "id=?", arrayOf(accountId))
  }

  fun getAccount(id: String): Account? {
    db.rawQuery("SELECT id, domain, local_part, display_name, primary_email, relay_user_id, device_id, dns_state FROM accounts WHERE id=?", arrayOf(id)).use { c ->
      if (!c.moveToFirst()) return null
      return accountFromCursor(c)
    }
  }

  /** Finds the account whose primary email matches, ignoring case. */
  fun findAccountByEmail(email: String): Account? {
    db.rawQuery(
      "SELECT id, domain, local_part, display_name, primary_email, relay_user_id, device_id, dns_state FROM accounts WHERE primary_email=? COLLATE NOCASE LIMIT 1",
      arrayOf(email),
    ).use { c ->
      return if (!c.moveToFirst()) null else accountFromCursor(c)
    }
  }

  fun listAccounts(): List<Account> {
    val out = mutableListOf<Account>()
    db.rawQuery(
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
          db.update(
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
          db.update(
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
        db.delete("identities", "id=?", arrayOf(row.id))
      }
      // The surviving row's email is rewritten trimmed and lowercased, so a later group by address
      // finds one row.
      val norm = anchor.email.trim().lowercase()
      if (anchor.email != norm) {
        db.update(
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

}
