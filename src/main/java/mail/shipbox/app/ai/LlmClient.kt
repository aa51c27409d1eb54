/*
 * Sends a chat conversation to an OpenAI-style chat completions endpoint over OkHttp and turns the
 * reply into a CompletionResult. chat checks the settings, builds a JSON body whose token-limit
 * key and temperature depend on usesCompletionTokens, and posts it synchronously. A 2xx body goes
 * to parseCompletion. Any other status throws LlmHttpException with text from extractServerError.
 * parseCompletion searches choices[0] and then several top-level fields, using extractContent and
 * the recursive extractText.
 */
package mail.shipbox.app.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal OpenAI-compatible chat completions client. One synchronous call: POST JSON → parse the
 * first choice → CompletionResult. No streaming/tools.
 *
 * The api key is a constructor field used only for the Authorization header. Non-2xx surfaces the
 * provider's {error:{message}} (capped).
 */
class LlmClient(
    private val baseUrl: String,
    private val apiKey: String,
    private val model: String,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val maxTokens: Int? = DEFAULT_MAX_TOKENS,
    private val client: OkHttpClient = defaultClient(timeoutMs),
) {
    /** One chat turn handed to the provider. */
    data class ChatMessage(val role: String, val content: String)

    /** Visible reply text, reported model, token usage and the raw response body. */
    data class CompletionResult(
        val content: String,
        val model: String?,
        val tokensIn: Int?,
        val tokensOut: Int?,
        val rawJson: String,
    )

    /**
     * execute() blocks the calling thread until the reply arrives or a timeout from the client
     * fires.
     */
    fun chat(messages: List<ChatMessage>, temperature: Double = 0.4): CompletionResult {
        /**
         * These checks run before any network work, so a blank setting fails with
         * IllegalArgumentException instead of an HTTP error.
         */
        require(baseUrl.isNotBlank()) { "base_url required" }
        require(apiKey.isNotBlank()) { "api_key required" }
        require(model.isNotBlank()) { "model required" }
        require(messages.isNotEmpty()) { "messages required" }

        /**
         * baseUrl is used as the complete request URL, with no path appended; only surrounding
         * whitespace is removed.
         */
        val endpoint = baseUrl.trim()
        /**
         * A null or non-positive maxTokens falls back to 1024. The model "gpt-5-mini" sends
         * max_completion_tokens; "gpt-4o" sends max_tokens.
         */
        val body = JSONObject()
            .put("model", model)
            .put(if (usesCompletionTokens(model)) "max_completion_tokens" else "max_tokens", maxTokens?.takeIf { it > 0 } ?: DEFAULT_MAX_TOKENS)
            .apply {
                // temperature is also omitted when it is 0 or negative, so 0.0 leaves the
                // provider's default in effect.
                if (!usesCompletionTokens(model) && temperature > 0) put("temperature", temperature)
            }
            .put("messages", messagesToJson(messages))

        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()

        /**
         * The body is read before the status check so the error path can quote it. use closes the
         * response on both the throw and the return.
         */
        client.newCall(request).execute().use { resp ->
            val payload = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // "no body" appears only when the extracted error text is blank, which in practice
                // means an empty payload.
                throw LlmHttpException(resp.code, endpoint, extractServerError(payload).ifBlank { "no body" })
            }
            // Because use is inline, this return exits chat directly.
            return parseCompletion(payload)
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 60_000L
        const val DEFAULT_MAX_TOKENS = 1024
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** These model families take max_completion_tokens and no temperature. */
        fun usesCompletionTokens(model: String): Boolean {
            val normalized = model.lowercase()
            // This is a case-insensitive substring match, so "GROK-4" matches, as does the default
            // xAI model.
            return normalized.contains("grok") || normalized.contains("gpt-5")
        }

        /**
         * The whole-call cap is 5 s above the per-phase timeouts. The default 60000 ms gives 65000
         * ms.
         */
        fun defaultClient(timeoutMs: Long = DEFAULT_TIMEOUT_MS): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs + 5_000, TimeUnit.MILLISECONDS)
                .build()

        /**
         * maxTokens is not passed here, so DEFAULT_MAX_TOKENS applies.
         */
        fun forXai(apiKey: String, model: String = DEFAULT_XAI_MODEL, timeoutMs: Long = DEFAULT_TIMEOUT_MS) =
            LlmClient(DEFAULT_XAI_BASE, apiKey, model, timeoutMs)

        const val DEFAULT_XAI_BASE = "https://api.x.ai/v1/chat/completions"
        const val DEFAULT_XAI_MODEL = "grok-4.20-0309-non-reasoning"

        fun messagesToJson(messages: List<ChatMessage>): JSONArray {
            val arr = JSONArray()
            // Roles and contents are copied as given, in list order, with no validation.
            for (m in messages) arr.put(JSONObject().put("role", m.role).put("content", m.content))
            return arr
        }

        /**
         * Parse a chat completion body → CompletionResult. Reads choices[0] first, then falls back to
         * top-level text fields; usage is optional. Error bodies, non-JSON and empty replies throw.
         */
        fun parseCompletion(payload: String): CompletionResult {
            if (payload.isBlank()) throw IOException("LLM replied with an empty body")
            // A body that is not a JSON object, including a top-level array, ends up as
            // IOException.
            val obj = runCatching { JSONObject(payload) }.getOrElse { throw IOException("LLM reply is not JSON") }
            // An error object inside a 2xx body still throws. This is a plain IOException, and its
            // code defaults to "400" when missing or blank.
            if (obj.has("error")) {
                val err = obj.optJSONObject("error")
                val msg = err?.optString("message").orEmpty().take(240)
                val code = err?.opt("code")?.toString()?.takeIf { it.isNotBlank() } ?: "400"
                throw IOException("LLM HTTP $code: $msg")
            }
            val choices = obj.optJSONArray("choices")
            val first = choices?.optJSONObject(0)
            // Fallback order runs choices[0], then output_text, content, output and message. The
            // first non-blank trimmed text wins.
            var content = extractContent(first).trim()
            if (content.isBlank()) content = extractText(obj.opt("output_text")).trim()
            if (content.isBlank()) content = extractText(obj.opt("content")).trim()
            if (content.isBlank()) content = extractText(obj.opt("output")).trim()
            if (content.isBlank()) content = extractText(obj.opt("message")).trim()
            if (content.isBlank()) throw IOException("LLM response has no visible content")
            val usage = obj.optJSONObject("usage")
            // prompt_tokens takes precedence over input_tokens. A missing count gives the -1
            // fallback, which becomes null.
            val tokIn = usage?.let { it.optInt("prompt_tokens", it.optInt("input_tokens", -1)).takeIf { n -> n >= 0 } }
            val tokOut = usage?.let { it.optInt("completion_tokens", it.optInt("output_tokens", -1)).takeIf { n -> n >= 0 } }
            // A missing or blank model becomes null instead of "".
            val mdl = obj.optString("model").takeIf { it.isNotBlank() }
            return CompletionResult(content, mdl, tokIn, tokOut, payload)
        }

        private fun extractContent(first: JSONObject?): String {
            if (first == null) return ""
            val message = first.optJSONObject("message")
            var content = extractText(message?.opt("content"))
            if (content.isBlank()) content = extractText(first.opt("text"))
            if (content.isBlank()) content = extractText(first.opt("output_text"))
            // delta.content also accepts chunk-shaped choices.
            if (content.isBlank()) content = extractText(first.optJSONObject("delta")?.opt("content"))
            return content
        }

        /** Flattens text out of strings, arrays and parts; reasoning/thinking parts yield nothing. */
        private fun extractText(value: Any?): String = when (value) {
            // JSON null and Kotlin null both yield "", so callers can chain blank checks.
            null, JSONObject.NULL -> ""
            is String -> value
            is JSONArray -> buildString {
                // Parts are joined with no separator. ["Hel", {"type":"text","text":"lo"}] gives
                // "Hello".
                for (i in 0 until value.length()) append(extractText(value.opt(i)))
            }
            is JSONObject -> {
                val type = value.optString("type", "")
                // The type match ignores case, so "Reasoning" parts are dropped too.
                if (type.equals("reasoning", true) || type.equals("thinking", true)) ""
                else value.optString("text", "").ifBlank {
                    value.optString("value", "").ifBlank { extractText(value.opt("content")) }
                }
            }
            else -> value.toString()
        }

        /** Pull a concise provider error out of a non-2xx body. */
        private fun extractServerError(payload: String): String = runCatching {
            // Any parse failure inside runCatching falls back to the first 200 characters of the
            // raw payload.
            val err = JSONObject(payload).optJSONObject("error")
            val msg = err?.optString("message").orEmpty().take(240)
            val code = err?.opt("code")?.toString()?.takeIf { it.isNotBlank() }
            // {"error":{"code":"rate_limit","message":"Slow down"}} gives "rate_limit — Slow
            // down". An empty message falls back to the raw payload prefix.
            if (msg.isNotEmpty()) listOfNotNull(code?.let { "$it — " }, msg).joinToString("") else payload.take(200)
        }.getOrDefault(payload.take(200))
    }
}
