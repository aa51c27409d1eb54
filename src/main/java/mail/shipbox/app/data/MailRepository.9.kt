/*
 * Reads and writes the mail app's account, Copilot and message data in the local SQLite database,
 * mapping cursor rows into model objects by column position. Each getter runs one parameterised
 * query and returns null or an empty list when nothing matches. The upserts either look the row up
 * first or try an update and insert when no row changed, and they stamp `updated_at` with
 * `TimeUtc.now()`. `saveCopilotConfiguration` combines the provider, brain and policy upserts in
 * one transaction, after cross-checking that all three belong to the same identity.
 */
package mail.shipbox.app.data

import android.content.ContentValues
import android.database.Cursor
import java.time.Instant
import mail.shipbox.app.util.TimeUtc

class MailRepository {
    /** Addresses that are verified for at least one account. */
    fun listVerifiedEmailsAcrossAccounts(): List<String> =
        listDistinctEmails()
            .filter { it.second.relayMailboxVerified }
            .map { it.second.email.trim().lowercase() }
            .filter { it.contains("@") }
            .distinct()

    /** Accounts whose DNS setup is still pending. */
    fun listAccountsWithPendingDns(): List<Account> =
        listAccounts().filter { acc -> isDnsPending(acc) }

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

    companion object {
        /**
         * This is the single list of accepted provider kinds, checked by both `upsertLlmProvider`
         * and `saveCopilotConfiguration`.
         */
        private val SUPPORTED_LLM_KINDS = setOf("xai", "openai_compatible")
    }
}
