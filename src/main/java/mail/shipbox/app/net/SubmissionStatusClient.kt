/*
 * Fetches the delivery state of each recipient of an earlier submission: fetch sends a
 * bearer-token GET to httpBase plus /v1/submissions/{id} and maps the JSON recipients array to
 * Recipient values.
 */
package mail.shipbox.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SubmissionStatusClient(
    private val httpBase: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    data class Recipient(
        val id: String,
        val email: String,
        val state: String,
        val smtpCode: Int?,
        val detail: String?,
    )

    fun fetch(submissionId: String, accessToken: String): List<Recipient>? {
        /**
         * Uses the same id pattern as SubmissionClient's XID, which keeps the id within a single
         * path segment.
         */
        require(submissionId.matches(Regex("[A-Za-z0-9_-]{8,96}")))
        /**
         * Trimming trailing slashes avoids a double slash when httpBase ends with one.
         */
        val url = "${httpBase.trimEnd('/')}/v1/submissions/$submissionId"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            if (!resp.isSuccessful) throw IOException("Consulta de entrega: HTTP ${resp.code}")
            val body = resp.body?.string() ?: throw IOException("Resposta vazia")
            // Missing required fields throw JSONException. smtp_code and detail become null when
            // they are absent or JSON null.
            val json = JSONObject(body)
            val recipients = json.getJSONArray("recipients")
            val out = ArrayList<Recipient>(recipients.length())
            for (index in 0 until recipients.length()) {
                val item = recipients.getJSONObject(index)
                out += Recipient(
                    id = item.getString("recipient_id"),
                    email = item.getString("recipient"),
                    state = item.getString("state"),
                    smtpCode = if (item.isNull("smtp_code")) null else item.getInt("smtp_code"),
                    detail = if (item.isNull("detail")) null else item.getString("detail"),
                )
            }
            return out
        }
    }
}
