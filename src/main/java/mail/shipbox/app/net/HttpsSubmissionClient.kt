/*
 * Sends one outgoing message to the server as a JSON POST over HTTPS and returns the outcome as an
 * SMTP-style code and text. send checks the base URL and id, rewrites the raw MIME to CRLF line
 * endings, base64-encodes it, and posts it with a bearer token. A 2xx body is read for its own
 * code and message, while any other status is mapped to an SMTP reply code.
 */
package mail.shipbox.app.net

import android.util.Base64
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class HttpsSubmissionClient(private val httpBase: String) {
    /**
     * Redirects are not followed, so a 3xx reply is not successful and falls to the else branch,
     * giving 451.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun send(
        submissionId: String,
        accessToken: String,
        mailFrom: String,
        rcptTo: List<String>,
        rawMime: ByteArray,
    ): SubmissionClient.Result {
        // Rejects a non-https base before any network call; require throws
        // IllegalArgumentException.
        require(URI(httpBase).scheme == "https") { "O envio exige HTTPS" }
        // Allows 8 to 96 letters, digits, underscores or hyphens; anything else throws
        // IllegalArgumentException without a message.
        require(submissionId.matches(Regex("[A-Za-z0-9_-]{8,96}")))
        val body = JSONObject()
            .put("submission_id", submissionId)
            .put("mail_from", mailFrom)
            .put("rcpt_to", JSONArray(rcptTo))
            .put("mime_base64", Base64.encodeToString(normalizedMime(rawMime), Base64.NO_WRAP))
        val request = Request.Builder()
            .url("${httpBase.trimEnd('/')}/v1/submissions")
            .header("Authorization", "Bearer $accessToken")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // execute blocks the calling thread until a reply or a timeout; use closes the response
        // afterwards.
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            return if (response.isSuccessful) {
                // A 2xx body that is not JSON, or that lacks code or message, throws
                // JSONException.
                val parsed = JSONObject(responseText)
                SubmissionClient.Result(parsed.getInt("code"), parsed.getString("message"))
            } else {
                // Map the HTTP status onto an SMTP reply code
                val code = when (response.code) {
                    // Examples: 403 gives 535, 413 gives 552, 404 gives 550, 503 gives 451.
                    401, 403 -> 535
                    413 -> 552
                    429 -> 452
                    in 400..499 -> 550
                    else -> 451
                }
                SubmissionClient.Result(code, "Envio: HTTP ${response.code}")
            }
        }
    }
}

/**
 * Turns CRLF, lone CR and lone LF into CRLF and ensures a trailing CRLF, e.g. "a\nb\r" becomes
 * "a\r\nb\r\n". ISO-8859-1 maps each byte to one char, so 8-bit bodies in any charset pass
 * through unchanged.
 */
private fun normalizedMime(raw: ByteArray): ByteArray {
    val text = String(raw, Charsets.ISO_8859_1)
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .replace("\n", "\r\n")
    return (if (text.endsWith("\r\n")) text else "$text\r\n").toByteArray(Charsets.ISO_8859_1)
}
