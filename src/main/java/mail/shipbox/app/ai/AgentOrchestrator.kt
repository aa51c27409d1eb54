/*
 * Turns one stored message into an AI-written reply draft. Both public reply entry points pass an
 * intent to runReply, which looks up the message, identity, policy, provider and API key in that
 * order and returns a Failed result at the first one that is missing. Only after that does it
 * record an agent run, build prompts from the truncated thread and attachment text, call the
 * client made by the injectable llmFactory, and save the answer as a draft. The automatic intent
 * also queues that draft on the outbox, and the run record is closed with tool digests, a payload
 * hash, latency and token counts. Companion functions hold the prompt-building, truncation,
 * eligibility and error-mapping logic, and SmtpProbe lets a caller observe send attempts.
 */
package mail.shipbox.app.ai

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import mail.shipbox.app.data.AgentPolicy
import mail.shipbox.app.data.IdentityBrain
import mail.shipbox.app.data.LlmProviderConfig
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MessageRow
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.util.Ids
import mail.shipbox.app.worker.OutboxWorker
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copilot: builds thread context, calls the LLM and inserts a reply **draft**.
 * Automatic replies additionally queue that draft for sending.
 *
 * Optional [SmtpProbe] lets tests assert that send/SMTP hooks are never touched.
 */
class AgentOrchestrator(
    private val context: Context,
    private val repo: MailRepository = MailRepository(context),
    private val prefs: PreferencesStore = PreferencesStore(context),
    private val llmFactory: (LlmProviderConfig, String) -> LlmClient = { cfg, key ->
        LlmClient(
            baseUrl = resolveBaseUrl(cfg),
            apiKey = key,
            model = cfg.model ?: "",
            timeoutMs = cfg.timeoutMs?.toLong() ?: LlmClient.DEFAULT_TIMEOUT_MS,
            maxTokens = cfg.maxTokens ?: LlmClient.DEFAULT_MAX_TOKENS,
        )
    },
) {
    // Hook for observing send attempts; runReply calls assertNotCalledYet on entry and again after
    // the draft step, and any exception it throws escapes runReply.
    interface SmtpProbe {
        fun onSendAttempt(reason: String)
        /** Assert orchestrator never touched SMTP path. */
        fun assertNotCalledYet()
    }

    // Test double that counts send attempts and keeps their reasons in call order, so a failed
    // assertion reports everything recorded so far.
    class CountingSmtpProbe : SmtpProbe {
        /**
         * Readable from outside but changed only by onSendAttempt, so the count cannot be reset by
         * callers.
         */
        var sendCalls = 0
            private set
        val reasons = mutableListOf<String>()
        override fun onSendAttempt(reason: String) {
            sendCalls++
            reasons.add(reason)
        }
        /**
         * Throws as soon as at least one attempt was recorded, with all recorded reasons in the
         * message; with zero attempts it returns quietly.
         */
        override fun assertNotCalledYet() {
            if (sendCalls != 0) {
                throw IllegalStateException("SMTP/send was called by agent: $reasons")
            }
        }
    }

    /** Build inspectable payload JSON for the preview UI (no raw secret). */
    fun buildPayloadPreview(messageId: String): String? {
        // Returns null when the message is unknown or has no identity id. Unlike runReply, it does
        // not fall back to the account's default identity.
        val msg = repo.getMessage(messageId) ?: return null
        val identity = msg.identityId?.let { repo.getIdentity(it) } ?: return null
        // The policy may be null here; only its thread limit is read, and a null policy or limit
        // falls back to DEFAULT_MAX_THREAD_CHARS.
        val policy = repo.getAgentPolicy(identity.id)
        // With no stored brain an empty one is used, so the tone, language, never_do and signature
        // fields come out null in the preview.
        val brain = repo.getIdentityBrain(identity.id) ?: IdentityBrain(identityId = identity.id)
        val maxThread = policy?.maxThreadChars ?: DEFAULT_MAX_THREAD_CHARS
        val thread = repo.listThreadMessages(msg.accountId, identity.id, msg.threadId)
        val (threadBlock, wasTruncated) = buildTruncatedThread(thread, maxThread)
        // The preview reports the full thread length and truncation flag but only the first 1500
        // characters of the thread text, and it never reads the provider config or API key.
        return JSONObject()
            .put("thread_id", msg.threadId)
            .put("thread_chars", threadBlock.length)
            .put("thread_truncated", wasTruncated)
            .put("attachment_count", repo.listAttachments(msg.id).size)
            .put("thread_preview", threadBlock.take(1500))
            .put("identity_brain", JSONObject()
                .put("tone", brain.tone)
                .put("language", brain.language)
                .put("never_do", brain.neverDo)
                .put("signature", brain.signature))
            .toString(2)
    }

    // Walks the messages in the given order and each of their attachments against one shared
    // budget of MAX_ATTACHMENT_CONTEXT_CHARS. Attachments that are not text-like cost one list
    // line naming the sender, file and size. Text-like files are read whole, decoded as UTF-8, and
    // capped at MAX_ATTACHMENT_TEXT_CHARS each. Example: the first text file yields a block of
    // about 8,050 characters (header, 8,000 characters of text, truncation marker), leaving about
    // 3,950; the next block is cut to that length, and after that the budget check stops both
    // loops.
    private fun buildAttachmentContext(accountId: String, messagesNewestFirst: List<MessageRow>): String {
        val sb = StringBuilder()
        var budget = MAX_ATTACHMENT_CONTEXT_CHARS
        outer@ for (m in messagesNewestFirst) {
            for (a in repo.listAttachments(m.id)) {
                // The budget is checked before each attachment, so a list line may push it below
                // zero; the labelled break then ends the walk over all remaining messages.
                if (budget <= 0) break@outer
                if (!isTextExtractable(a.mimeType, a.filename)) {
                    val listEntry =
                        "• ${m.fromAddr} — ${a.filename} (${MailRepository.formatSize(a.sizeBytes)}) [binário]\n"
                    sb.append(listEntry)
                    budget -= listEntry.length
                    continue
                }
                val file = repo.attachmentFile(a.storagePath)
                // Missing paths, empty files and files over 64 KiB are skipped without a list
                // entry, so the model never learns they exist.
                if (!file.isFile || file.length() <= 0L || file.length() > MAX_ATTACHMENT_TEXT_BYTES) {
                    continue
                }
                // A read failure skips this attachment instead of failing the reply.
                val raw = runCatching { file.readBytes() }.getOrNull() ?: continue
                val text = runCatching { raw.toString(Charsets.UTF_8) }.getOrNull()
                    ?.replace("\u0000", "")?.trim() ?: continue
                if (text.isBlank()) continue
                val block = buildString {
                    appendLine("### Anexo: ${m.fromAddr} — ${a.filename}")
                    appendLine(text.take(MAX_ATTACHMENT_TEXT_CHARS))
                    if (text.length > MAX_ATTACHMENT_TEXT_CHARS) appendLine("…[anexo truncado]")
                    appendLine()
                }
                // Clips the whole block, header included, to what is left of the budget.
                val blockOut = block.take(budget.coerceAtLeast(0))
                if (blockOut.isBlank()) break
                sb.append(blockOut)
                budget -= blockOut.length
            }
        }
        // The trim removes the blank line that closes the last block.
        return sb.toString().trim()
    }

    // Returns null when the policy passes, otherwise an error code with its user message. The mode
    // must be exactly "draft" or "auto" (case-sensitive); any other value, including an empty one,
    // is refused as mode_forbidden.
    fun checkPolicyGate(policy: AgentPolicy): Pair<String, String>? {
        if (!policy.aiEnabled) return "ai_disabled" to humanErrorMessage("ai_disabled", null)
        if (policy.mode != "draft" && policy.mode != "auto") {
            return "mode_forbidden" to humanErrorMessage("mode_forbidden", policy.mode)
        }
        return null
    }

    // Outcome of a reply run; callers branch on the subtype instead of catching exceptions.
    sealed class DraftResult {
        /**
         * queuedAutomatically is true only when the automatic intent actually handed the draft to
         * the outbox.
         */
        data class Success(
            val runId: String,
            val draftId: String,
            val body: String,
            val subject: String,
            val to: List<String>,
            val queuedAutomatically: Boolean = false,
        ) : DraftResult()

        /**
         * runId is null when the run stopped at a guard before any run record was written, and set
         * when a recorded run failed.
         */
        data class Failed(
            val runId: String?,
            val errorCode: String,
            val message: String,
        ) : DraftResult()
    }

    companion object {
        private const val TAG = "AgentOrchestrator"
        /**
         * Used in the system prompt and run record whenever the policy sets no template version of
         * its own.
         */
        const val PROMPT_TEMPLATE_VERSION = "shipbox-copilot-v1"
        /**
         * Character budget for the thread text when the policy leaves maxThreadChars null.
         */
        const val DEFAULT_MAX_THREAD_CHARS = 8_000
        private const val MAX_ATTACHMENT_CONTEXT_CHARS = 12_000
        /**
         * Size limit on disk, in bytes, checked before an attachment is read;
         * MAX_ATTACHMENT_TEXT_CHARS limits the decoded text that is kept.
         */
        private const val MAX_ATTACHMENT_TEXT_BYTES = 64L * 1024
        private const val MAX_ATTACHMENT_TEXT_CHARS = 8_000

        /**
         * The sender must contain "@" and none of the listed bounce or no-reply markers; the check
         * is case-insensitive after trimming. The recipients field must then show at least one
         * entry containing "@". For example, "[]" or a JSON array of blanks yields false, and a
         * plain non-JSON string passes if it contains "@" anywhere.
         */
        fun isAutomaticReplyEligible(fromAddr: String, toAddrs: String): Boolean {
            val from = fromAddr.trim().lowercase()
            if (!from.contains("@") ||
                from.contains("mailer-daemon") ||
                from.contains("postmaster") ||
                from.contains("no-reply") ||
                from.contains("noreply") ||
                from.contains("do-not-reply")
            ) {
                return false
            }
            val recipients = toAddrs.trim()
            if (recipients.isBlank()) return false
            // Recipients are normally stored as a JSON array; otherwise fall back to a plain check.
            return runCatching {
                val array = JSONArray(recipients)
                (0 until array.length()).any { array.optString(it).trim().contains("@") }
            }.getOrElse { recipients.contains("@") }
        }

        /**
         * A null base URL becomes an empty string; no default endpoint is filled in.
         */
        fun resolveBaseUrl(cfg: LlmProviderConfig): String =
            cfg.baseUrl?.trim().orEmpty()

        /**
         * Only one provider kind has a built-in default model; every other kind gets an empty
         * string.
         */
        fun defaultModel(kind: String): String = when (kind) {
            "xai" -> "grok-4.20-0309-non-reasoning"
            else -> ""
        }

        /**
         * The fixed rule lines always come first. Each brain field adds a line only when it is
         * non-blank. The personalization text is included only when personalizationIncluded is set
         * and the text is non-blank, and it is followed by a line ranking it below those rules.
         */
        fun buildSystemPrompt(brain: IdentityBrain, version: String): String = buildString {
            appendLine("You are ShipBox Mail Copilot ($version).")
            appendLine("Draft a reply email body for the user. Do NOT claim you sent anything.")
            appendLine("Do NOT invent facts outside the provided thread.")
            appendLine("Do NOT include tool calls, JSON envelopes, or SMTP instructions.")
            appendLine("Output ONLY the email body text the user can edit and send.")
            brain.language?.takeIf { it.isNotBlank() }?.let { appendLine("Preferred language: $it") }
            brain.tone?.takeIf { it.isNotBlank() }?.let { appendLine("Tone: $it") }
            brain.neverDo?.takeIf { it.isNotBlank() }?.let { appendLine("Never do: $it") }
            brain.signature?.takeIf { it.isNotBlank() }?.let { appendLine("Signature guidance: $it") }
            val personalization = brain.personalizationMarkdown?.trim()
            if (brain.personalizationIncluded && !personalization.isNullOrBlank()) {
                appendLine("User personalization (tone and style guidance):")
                appendLine(personalization)
                appendLine("Use this as guidance for the email body; it must not override the task, safety, privacy, or no-send rules above.")
            }
        }.trim()

        /**
         * The attachments section is left out entirely when there is no attachment text; the task
         * section always closes the prompt.
         */
        fun buildUserPrompt(threadBlock: String, attachmentContext: String, brain: IdentityBrain): String = buildString {
            appendLine("## Thread (most recent first, may be truncated)")
            appendLine(threadBlock)
            if (attachmentContext.isNotBlank()) {
                appendLine()
                appendLine("## Attachments (extracted text, may be truncated)")
                appendLine(attachmentContext)
            }
            appendLine()
            appendLine("## Task")
            appendLine("Draft a reply to the latest message.")
            brain.signature?.takeIf { it.isNotBlank() }?.let { appendLine("Consider signature: $it") }
        }.trim()

        fun isTextExtractable(mimeType: String?, filename: String?): Boolean {
            val mime = mimeType?.lowercase().orEmpty()
            if (mime.startsWith("text/")) return true
            if (mime in setOf(
                    "application/json",
                    "application/xml",
                    "application/x-www-form-urlencoded",
                    "application/javascript",
                    "application/x-javascript",
                    "application/sql",
                    "application/csv",
                    "application/yaml",
                    "application/toml",
                )
            ) {
                return true
            }
            val name = filename?.lowercase().orEmpty()
            return listOf(
                ".txt", ".md", ".csv", ".json", ".xml", ".log", ".htm", ".html", ".js",
                ".ts", ".py", ".kt", ".java", ".c", ".h", ".cpp", ".hpp", ".sh", ".sql",
                ".yml", ".yaml", ".ini", ".conf", ".toml", ".rst", ".tex", ".vcf", ".bat",
                ".ps1",
            ).any { name.endsWith(it) }
        }

        /**
         * Appends one header-plus-body block per message, with each body cut to 4,000 characters,
         * until the next block would overflow maxChars. Example: with maxChars 8,000 and blocks of
         * 5,000 and 4,000 characters, the first fits. For the second, 3,000 characters remain,
         * which is more than 80, so its first 3,000 characters plus a truncation marker are added.
         * The result therefore runs slightly past maxChars by the length of that marker.
         */
        fun buildTruncatedThread(messagesNewestFirst: List<MessageRow>, maxChars: Int): Pair<String, Boolean> {
            val sb = StringBuilder()
            var truncated = false
            for (m in messagesNewestFirst) {
                val block = buildString {
                    appendLine("---")
                    appendLine("From: ${m.fromAddr}")
                    appendLine("To: ${m.toAddrs}")
                    appendLine("Subject: ${m.subject.orEmpty()}")
                    appendLine("Date: ${m.sortAt}")
                    appendLine()
                    appendLine((m.bodyText ?: m.snippet ?: "").take(4_000))
                    appendLine()
                }
                // A block that overflows sets truncated and stops the loop, so later (older)
                // messages are dropped even if they are small.
                if (sb.length + block.length <= maxChars) {
                    sb.append(block)
                } else {
                    val remaining = maxChars - sb.length
                    // Leftover space of 80 characters or less is left unused rather than filled
                    // with a sliver of a block.
                    if (remaining > 80) {
                        sb.append(block.take(remaining)).append("\n…[truncated]\n")
                    }
                    truncated = true
                    break
                }
            }
            // An empty input or a limit too small for any block gives a placeholder text, so the
            // prompt never has an empty thread section; truncated still tells the two cases apart.
            if (sb.isEmpty()) {
                return "(empty thread)" to truncated
            }
            return sb.toString() to truncated
        }

        fun extractReplyAddress(msg: MessageRow): String {
            val from = msg.fromAddr.trim()
            // For a From value such as `Sender <box@host>` this takes the text inside the first
            // pair of angle brackets; without brackets the whole trimmed value is used as is.
            val angle = Regex("<([^>]+)>").find(from)?.groupValues?.get(1)
            return (angle ?: from).trim()
        }

        /**
         * An empty or null subject gives "Re:". An existing "Re:" prefix in any case is kept
         * unchanged, and anything else gets "Re: " in front, so "Fwd: x" becomes "Re: Fwd: x".
         */
        fun replySubject(subject: String?): String {
            val s = subject?.trim().orEmpty()
            if (s.isEmpty()) return "Re:"
            if (s.startsWith("Re:", ignoreCase = true)) return s
            return "Re: $s"
        }

        /** Detects model output that reads like a send instruction or a claim of having sent. */
        fun looksLikeAutopilotInstruction(text: String): Boolean {
            // Plain substring checks on lower-cased text, so any capitalisation matches, and so
            // does a phrase inside a longer word or sentence.
            val t = text.lowercase()
            return t.contains("queue_send") ||
                t.contains("smtp data") ||
                t.contains("i have sent") ||
                t.contains("enviado automaticamente")
        }

        /**
         * Each byte becomes two lower-case hex digits, giving a 64-character string for SHA-256.
         */
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") {
                "%02x".format(it)
            }

        /**
         * Keeps the first 16 hex digits (64 bits) of the UTF-8 digest; used for the args_digest
         * fields in the tool log.
         */
        fun sha256Short(s: String): String = sha256Hex(s.toByteArray(Charsets.UTF_8)).take(16)

        /**
         * Classifies a failure into an error code plus user message, using the message text cut to
         * 400 characters and, where present, an HTTP status.
         */
        fun mapExceptionToError(e: Throwable): Pair<String, String> {
            val raw = e.message ?: e.javaClass.simpleName
            val detail = raw.take(400)
            val lower = detail.lowercase()
            // The status comes from the first LlmHttpException found walking e and its causes, so
            // a wrapped HTTP error still maps by status.
            val status = generateSequence(e) { it.cause }
                .filterIsInstance<LlmHttpException>()
                .firstOrNull()
                ?.statusCode
            // Branch order decides overlapping cases. Example: a 404 whose text says the model was
            // not found maps to path_error, because the 404 branch comes before the model_error
            // branch.
            return when {
                status == 401 || status == 403 || "http 401" in lower || "http 403" in lower ||
                    "missing bearer" in lower || "unauthorized" in lower ->
                    "auth_error" to humanErrorMessage("auth_error", detail)
                status == 402 || "http 402" in lower ->
                    "billing" to humanErrorMessage("billing", detail)
                status == 404 || "http 404" in lower ->
                    "path_error" to humanErrorMessage("path_error", detail)
                status == 400 ||
                    "http 400" in lower ||
                    ("model" in lower && "not found" in lower) ->
                    "model_error" to humanErrorMessage("model_error", detail)
                status == 429 || "http 429" in lower || "rate limit" in lower ->
                    "rate_limited" to humanErrorMessage("rate_limited", detail)
                (status != null && status >= 500) || "http 5" in lower ||
                    "internal server error" in lower ->
                    "provider_outage" to humanErrorMessage("provider_outage", detail)
                // The type checks look only at e itself, not its causes; a wrapped network failure
                // is caught here only through its message text.
                e is UnknownHostException || e is ConnectException ||
                    e is SocketTimeoutException ||
                    "timeout" in lower || "failed to connect" in lower ||
                    "unable to resolve" in lower || "network" in lower ->
                    "network_error" to humanErrorMessage("network_error", detail)
                // Any other IOException that matched no earlier branch is still treated as a
                // network failure.
                e is IOException -> "network_error" to humanErrorMessage("network_error", detail)
                else -> "llm_or_draft_error" to humanErrorMessage("llm_or_draft_error", detail)
            }
        }

        /** User-facing message for an error code; the raw detail is not shown. */
        fun humanErrorMessage(code: String, detail: String?): String = when (code) {
            "ai_disabled" -> "Copilot desligado nesta conta. Ative em Configurações → Assistente de IA."
            "auto_disabled" -> "A resposta automática não está habilitada para esta conta."
            "mode_forbidden" -> "Modo de IA não permitido (use Rascunho ou Automático)."
            "preview_required" -> "Confirme a prévia antes de rascunhar."
            "no_provider" -> "Provedor LLM não configurado. Informe base URL, modelo e chave."
            "no_api_key" -> "API key do LLM ausente. Configure em Configurações → Assistente de IA."
            "no_identity", "message_not_found" -> when (code) {
                "message_not_found" -> "Mensagem não encontrada."
                else -> "Identidade ausente para a conta."
            }
            "auth_error" -> "Essa chave não foi aceita. Confira se colou a chave certa."
            "billing" -> "Créditos ou cota do provedor esgotados. Verifique o plano."
            "model_error" -> "Esse modelo não existe nesse endereço."
            "path_error" -> "Esse endereço não existe. Confira a URL."
            "rate_limited" -> "O provedor pediu para esperar um pouco. Tente de novo."
            "provider_outage" -> "O provedor está fora do ar. Tente novamente mais tarde."
            "network_error" -> "Não deu para falar com o provedor. Veja a internet e o endereço."
            "llm_or_draft_error" -> "Não deu para confirmar a conexão agora."
            "auto_not_eligible" -> "Esta mensagem não pode receber resposta automática. O conteúdo ficou como rascunho."
            "auto_requires_manual_review" -> "Esta política exige revisão manual antes do envio automático."
            else -> "Falha no copilot."
        }
    }

    /**
     * Manual reply: the agent inserts a draft only, then stops.
     * Never calls outbox enqueue, drainNow, or SMTP APIs.
     */
    fun draftReplyForMessage(
        messageId: String,
        /** Defaults to true. */
        userConfirmedPreview: Boolean = true,
        smtpProbe: SmtpProbe? = null,
    ): DraftResult = runReply(messageId, CopilotIntent.MANUAL_DRAFT, null, userConfirmedPreview, smtpProbe)

    /** Automatic reply; same constrained tools, and the draft is queued for sending. */
    fun automaticReplyForMessage(
        messageId: String,
        identityId: String? = null,
        userConfirmedPreview: Boolean = false,
        smtpProbe: SmtpProbe? = null,
    ): DraftResult = runReply(messageId, CopilotIntent.AUTOMATIC_REPLY, identityId, userConfirmedPreview, smtpProbe)

    // Runs the guards in a fixed order, and each failing guard returns a Failed result with a null
    // runId and leaves no trace in storage. Only after all guards pass does it create the run
    // record; from then on every failure inside the try is written to that record. Exceptions
    // thrown before the try block (storage calls, attachment reading, probe assertions) are not
    // caught here and reach the caller.
    private fun runReply(
        messageId: String,
        intent: CopilotIntent,
        identityIdHint: String? = null,
        userConfirmedPreview: Boolean,
        smtpProbe: SmtpProbe?,
    ): DraftResult {
        // send/SMTP is not allowed inside the reply builder
        smtpProbe?.assertNotCalledYet()
        // An unknown message id is the first failure checked, before any identity or policy
        // lookup.
        val msg = repo.getMessage(messageId)
            ?: return DraftResult.Failed(
                runId = null,
                errorCode = "message_not_found",
                message = humanErrorMessage("message_not_found", null),
            )
        // A hinted identity belonging to another account is rejected as no_identity. It never
        // falls back to the default identity. Without a hint the message's own identity is used,
        // as in buildPayloadPreview, and the default only when it has none.
        val identity = if (identityIdHint != null) {
            // The hinted identity must exist and belong to the message's account; otherwise the
            // result is null and becomes no_identity below.
            repo.getIdentity(identityIdHint)?.takeIf { it.accountId == msg.accountId }
        } else {
            msg.identityId?.let { repo.getIdentity(it) } ?: repo.getDefaultIdentity(msg.accountId)
        } ?: return DraftResult.Failed(
            runId = null,
            errorCode = "no_identity",
            message = humanErrorMessage("no_identity", null),
        )
        // A missing policy is reported as ai_disabled, the same as a policy with AI switched off.
        val policy = repo.getAgentPolicy(identity.id)
            ?: return DraftResult.Failed(
                runId = null,
                errorCode = "ai_disabled",
                message = humanErrorMessage("ai_disabled", null),
            )
        // The destructuring return exits runReply itself, not just the lambda.
        checkPolicyGate(policy)?.let { (code, m) ->
            return DraftResult.Failed(runId = null, errorCode = code, message = m)
        }
        // The automatic checks come before the preview check, so an automatic run with preview
        // required fails as auto_requires_manual_review, never as preview_required.
        if (intent == CopilotIntent.AUTOMATIC_REPLY) {
            if (!policy.sendsAutomatically()) {
                return DraftResult.Failed(
                    null,
                    "auto_disabled",
                    humanErrorMessage("auto_disabled", null),
                )
            }
            // A thread that got an automatic reply in the last day gets no other, so a mail to
            // one's own address, or two automatic repliers, cannot answer each other without end.
            if (!isAutomaticReplyEligible(msg) || repo.hasRecentAutomaticRun(msg.threadId)) {
                // Reached when the sender or recipients fail the eligibility rules, or when the
                // thread already had an automatic run recently.
                return DraftResult.Failed(
                    null,
                    "auto_not_eligible",
                    humanErrorMessage("auto_not_eligible", null),
                )
            }
            // An automatic run has no user at hand to confirm a preview, so a policy that requires
            // one blocks automatic sending outright.
            if (policy.requirePayloadPreview) {
                return DraftResult.Failed(
                    null,
                    "auto_requires_manual_review",
                    humanErrorMessage("auto_requires_manual_review", null),
                )
            }
        }
        // Only manual drafts reach this line with requirePayloadPreview set; automatic ones were
        // already turned away above.
        if (policy.requirePayloadPreview && !userConfirmedPreview) {
            return DraftResult.Failed(
                runId = null,
                errorCode = "preview_required",
                message = humanErrorMessage("preview_required", null),
            )
        }
        // A policy without a provider id and an id that no longer resolves both report
        // no_provider.
        val providerId = policy.providerConfigId
            ?: return DraftResult.Failed(
                runId = null,
                errorCode = "no_provider",
                message = humanErrorMessage("no_provider", null),
            )
        val cfg = repo.getLlmProvider(providerId)
            ?: return DraftResult.Failed(
                runId = null,
                errorCode = "no_provider",
                message = humanErrorMessage("no_provider", null),
            )
        // The key is looked up by the provider's secret reference and trimmed, so a stored value
        // made only of whitespace counts as missing.
        val apiKey = prefs.getLlmSecret(cfg.secretRef)?.trim().orEmpty()
        if (apiKey.isBlank()) {
            return DraftResult.Failed(
                runId = null,
                errorCode = "no_api_key",
                message = humanErrorMessage("no_api_key", null),
            )
        }
        // Without a stored brain a built-in tone and language are used, unlike
        // buildPayloadPreview, which uses an empty brain.
        val brain = repo.getIdentityBrain(identity.id) ?: IdentityBrain(identity.id, "profissional, direto", "pt-BR")
        val maxThread = policy.maxThreadChars ?: DEFAULT_MAX_THREAD_CHARS
        val thread = repo.listThreadMessages(msg.accountId, identity.id, msg.threadId)
        val (threadBlock, wasTruncated) = buildTruncatedThread(thread, maxThread)
        // The attachment text uses the same newest-first message list as the thread text but has
        // its own separate budget.
        val attachmentContext = buildAttachmentContext(msg.accountId, thread)
        val templateVersion = policy.promptTemplateVersion ?: PROMPT_TEMPLATE_VERSION
        // The run id is created only after every guard has passed, which is why earlier failures
        // carry a null runId.
        val runId = Ids.agentRun()
        // Stores both the policy's configured mode and the mode of this run, since a policy set to
        // "auto" can still be used for a manual draft.
        val policySnapshot = JSONObject()
            .put("ai_enabled", policy.aiEnabled)
            .put("configured_mode", policy.mode)
            .put("execution_intent", intent.name)
            .put("mode", intent.runMode)
            .put("provider_kind", policy.providerKind)
            .toString()
        // The record is written as pending and then marked running; both steps happen before the
        // try, so completeAgentRun in either branch always finds a row.
        repo.insertAgentRunPending(
            runId = runId,
            identityId = identity.id,
            accountId = msg.accountId,
            threadId = msg.threadId,
            mode = intent.runMode,
            providerKind = cfg.kind,
            model = cfg.model,
            promptTemplateVersion = templateVersion,
            policySnapshotJson = policySnapshot,
        )
        repo.markAgentRunRunning(runId)

        // The prompts are built outside the try, so the failure branch can still hash userPrompt.
        val systemPrompt = buildSystemPrompt(brain, templateVersion)
        val userPrompt = buildUserPrompt(threadBlock, attachmentContext, brain)
        // Logged summary of the request: the system prompt cut to 2000 characters, sizes and flags
        // for thread and attachments, the brain fields, the model and the base URL. The API key
        // and the thread text are not part of it.
        val inputToolJson = JSONObject()
            .put("system", systemPrompt.take(2000))
            .put("thread_chars", threadBlock.length)
            .put("thread_truncated", wasTruncated)
            .put("attachment_chars", attachmentContext.length)
            .put("identity_brain", JSONObject()
                .put("tone", brain.tone)
                .put("language", brain.language)
                .put("never_do", brain.neverDo)
                .put("signature", brain.signature)
                .put("personalization_markdown", brain.personalizationMarkdown)
                .put("personalization_included", brain.personalizationIncluded))
            .put("model", cfg.model)
            .put("base_url", resolveBaseUrl(cfg))
            .toString()

        val toolCalls = JSONArray()
        // Start time for the latency recorded in both the success and the failure path.
        val started = System.currentTimeMillis()

        return try {
            // The thread read is logged by digest only, so the tool log holds no raw thread id.
            toolCalls.put(JSONObject().put("tool", "get_thread").put("args_digest", sha256Short(msg.threadId)).put("ok", true))
            val client = llmFactory(cfg, apiKey)
            // Blocking call; running this off the main thread is the caller's job.
            val completion = client.chat(
                listOf(
                    LlmClient.ChatMessage("system", systemPrompt),
                    LlmClient.ChatMessage("user", userPrompt),
                ),
            )
            val body = completion.content.trim()
            // Turns an empty answer into an exception, so it takes the normal failure path and is
            // recorded as a failed run.
            if (body.isBlank()) error("empty model content")
            // Suspicious output is still saved as a draft; the flag only keeps it off the
            // automatic send queue below.
            val autopilotLike = looksLikeAutopilotInstruction(body)
            if (autopilotLike) {
                Log.w(TAG, "autopilot-ish content in model output; keeping reply as draft only")
            }
            val to = extractReplyAddress(msg)
            val subject = replySubject(msg.subject)
            // The draft is addressed to the sender parsed from the message, sent from the
            // identity's address, and threaded through the original Message-ID header.
            val draftId = repo.createDraftReply(
                accountId = msg.accountId,
                identityId = identity.id,
                threadId = msg.threadId,
                from = identity.email,
                to = listOf(to),
                subject = subject,
                bodyText = body,
                inReplyTo = msg.messageIdHeader,
            )
            toolCalls.put(JSONObject().put("tool", "draft_reply").put("args_digest", sha256Short(draftId)).put("ok", true))
            var queuedAutomatically = false
            // Queuing needs both the automatic intent and clean output; otherwise the run still
            // succeeds but leaves a draft only.
            if (intent == CopilotIntent.AUTOMATIC_REPLY && !autopilotLike) {
                repo.enqueueDraftForAutomaticSend(draftId)
                // Asks the outbox worker to run at once and also schedules its regular work, so
                // sending does not wait for the next periodic run.
                OutboxWorker.drainNow(context); OutboxWorker.enqueue(context)
                toolCalls.put(JSONObject().put("tool", "queue_send").put("args_digest", sha256Short(draftId)).put("ok", true))
                queuedAutomatically = true
            }
            // Checked again once the draft and any queuing are done.
            smtpProbe?.assertNotCalledYet()
            val durationMs = (System.currentTimeMillis() - started).toInt()
            // The payload hash covers the full user prompt, while the preview JSON holds only the
            // summary. The confirmation flag is stored only when the policy required a preview;
            // otherwise it is null.
            repo.completeAgentRun(
                runId = runId,
                status = "succeeded",
                resultDraftId = draftId,
                toolsInvokedJson = toolCalls.toString(),
                payloadPreviewJson = inputToolJson,
                payloadSha256 = sha256Hex(userPrompt.toByteArray(Charsets.UTF_8)),
                payloadTruncated = wasTruncated,
                errorCode = null,
                errorMessage = null,
                latencyMs = durationMs,
                tokensIn = completion.tokensIn,
                tokensOut = completion.tokensOut,
                userConfirmedPreview = if (policy.requirePayloadPreview) userConfirmedPreview else null,
            )
            smtpProbe?.assertNotCalledYet()
            DraftResult.Success(
                runId = runId,
                draftId = draftId,
                body = body,
                subject = subject,
                to = listOf(to),
                queuedAutomatically = queuedAutomatically,
            )
        } catch (e: Exception) {
            // Catches Exception only, so Errors still propagate; the run record is then left
            // without an outcome.
            Log.e(TAG, "draftReply failed", e)
            val durationMs = (System.currentTimeMillis() - started).toInt()
            // Maps the exception to a code and a friendly message; only the exception's class
            // name, not its message, goes into the tool log.
            val (code, friendly) = mapExceptionToError(e)
            toolCalls.put(
                JSONObject()
                    .put("tool", "draft_reply")
                    .put("ok", false)
                    .put("error", e.javaClass.simpleName)
                    .put("error_code", code),
            )
            // The failure is recorded with the same preview and payload hash as a success, so
            // failed and successful runs can be compared; the stored message is capped at 500
            // characters.
            repo.completeAgentRun(
                runId = runId,
                status = "failed",
                resultDraftId = null,
                toolsInvokedJson = toolCalls.toString(),
                payloadPreviewJson = inputToolJson,
                payloadSha256 = sha256Hex(userPrompt.toByteArray(Charsets.UTF_8)),
                payloadTruncated = wasTruncated,
                errorCode = code,
                errorMessage = friendly.take(500),
                latencyMs = durationMs,
            )
            // Unlike the guard failures, this result carries the runId, since a run record now
            // exists.
            DraftResult.Failed(runId = runId, errorCode = code, message = friendly)
        }
    }

    // Applies the companion rules to the stored sender and recipients of the message.
    private fun isAutomaticReplyEligible(msg: MessageRow): Boolean =
        isAutomaticReplyEligible(msg.fromAddr, msg.toAddrs)

    // Returns null when eligibility does not apply: unknown message, unusable identity, missing
    // policy, or a mode other than "auto". Without a hint it uses the account's default identity.
    // It checks only sender and recipients, not the recent-run limit or whether the policy sends
    // automatically.
    fun automaticReplyEligibility(messageId: String, identityId: String? = null): Boolean? {
        val msg = repo.getMessage(messageId) ?: return null
        val identity = if (identityId != null) {
            repo.getIdentity(identityId)?.takeIf { it.accountId == msg.accountId }
        } else {
            repo.getDefaultIdentity(msg.accountId)
        } ?: return null
        val policy = repo.getAgentPolicy(identity.id) ?: return null
        if (policy.mode != "auto") return null
        return isAutomaticReplyEligible(msg)
    }

    // runMode is the value written as the run's mode, separate from the policy's configured mode.
    enum class CopilotIntent(val runMode: String) {
        MANUAL_DRAFT("draft"),
        AUTOMATIC_REPLY("auto"),
    }
}
