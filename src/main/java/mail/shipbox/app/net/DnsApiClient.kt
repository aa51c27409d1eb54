/*
 * Wraps two JSON POST endpoints of a DNS helper service in blocking calls that return typed data
 * classes. fetchRecords and check each build a JSONObject body and pass it to postJson, which
 * joins the path to the base URL, runs the call on the OkHttp client and parses the reply. The
 * callers then map the reply's keys into the data classes, filling defaults for most absent keys.
 * The only shared state is the base URL and client, neither reassigned, so calls need no set
 * order. HTTP failures and unparsable or incomplete replies reach the caller as exceptions.
 */
package mail.shipbox.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for the relay's DNS helpers:
 *
 *   POST /v1/dns/records { domain }
 *     -> { domain, relay_host, relay_ip, dkim_selector, dns_mock, records[] }
 *
 *   POST /v1/dns/check { domain, user_id?, mailbox?, admin_token?, mark }
 *     -> { domain, state, all_green, ok_count, mock, marked, checks{mx,spf,dkim,dmarc,ownership?} }
 *
 * Blank optional arguments are left out of the request body.
 */
class DnsApiClient(
    private val httpBase: String,
    private val client: OkHttpClient = defaultClient(),
) {
    data class RecordsResponse(
        val domain: String,
        val relayHost: String,
        val relayIp: String,
        val dkimSelector: String,
        val dnsMock: Boolean,
        val records: List<DnsRecord>,
    )

    data class DnsRecord(
        val kind: String,
        val type: String,
        val name: String,
        val value: String,
        val priority: Int?,
        val label: String,
        val ttl: Int,
    )

    /**
     * ownership is null unless the reply's checks object carries an ownership entry; the other
     * four checks are always filled.
     */
    data class CheckResponse(
        val domain: String,
        val state: String,
        val allGreen: Boolean,
        val okCount: Int,
        val mock: Boolean,
        val marked: Boolean,
        val mx: RecordCheck,
        val spf: RecordCheck,
        val dkim: RecordCheck,
        val dmarc: RecordCheck,
        val ownership: RecordCheck? = null,
    )

    data class RecordCheck(
        val ok: Boolean,
        val status: String,
        val expected: String?,
        val observed: String?,
        val detail: String,
    )

    /**
     * The records array is required and getJSONArray throws if it is missing. Missing top-level
     * strings become empty, and a missing domain falls back to the one requested.
     */
    fun fetchRecords(domain: String): RecordsResponse {
        val body = JSONObject().put("domain", domain)
        val json = postJson("/v1/dns/records", body)
        val records = json.getJSONArray("records")
        val out = ArrayList<DnsRecord>()
        for (i in 0 until records.length()) {
            val r = records.getJSONObject(i)
            // priority is null when the key is absent or JSON null, label falls back to kind, and
            // ttl becomes 300 when missing or not numeric.
            out += DnsRecord(
                kind = r.optString("kind"),
                type = r.optString("type"),
                name = r.optString("name"),
                value = r.optString("value"),
                priority = if (r.has("priority") && !r.isNull("priority")) r.getInt("priority") else null,
                label = r.optString("label", r.optString("kind")),
                ttl = r.optInt("ttl", 300),
            )
        }
        return RecordsResponse(
            domain = json.optString("domain", domain),
            relayHost = json.optString("relay_host"),
            relayIp = json.optString("relay_ip"),
            dkimSelector = json.optString("dkim_selector"),
            dnsMock = json.optBoolean("dns_mock", false),
            records = out,
        )
    }

    fun check(
        domain: String,
        userId: String? = null,
        mailbox: String? = null,
        adminToken: String? = null,
        mark: Boolean = true,
    ): CheckResponse {
        // mark is always sent, even as false, while the three optional ids are added only when
        // non-blank, so an empty string is never sent.
        val body = JSONObject().put("domain", domain).put("mark", mark)
        if (!userId.isNullOrBlank()) body.put("user_id", userId)
        if (!mailbox.isNullOrBlank()) body.put("mailbox", mailbox)
        if (!adminToken.isNullOrBlank()) body.put("admin_token", adminToken)
        val json = postJson("/v1/dns/check", body)
        // checks must exist, and each of mx, spf, dkim and dmarc must be inside it or parseCheck
        // throws. ownership is parsed only when present.
        val checks = json.getJSONObject("checks")
        return CheckResponse(
            domain = json.optString("domain", domain),
            state = json.optString("state", "pending"),
            allGreen = json.optBoolean("all_green", false),
            okCount = json.optInt("ok_count", 0),
            mock = json.optBoolean("mock", false),
            marked = json.optBoolean("marked", false),
            mx = parseCheck(checks, "mx"),
            spf = parseCheck(checks, "spf"),
            dkim = parseCheck(checks, "dkim"),
            dmarc = parseCheck(checks, "dmarc"),
            ownership = if (checks.has("ownership")) parseCheck(checks, "ownership") else null,
        )
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val base = httpBase.trim().trimEnd('/')
        val request = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("User-Agent", "ShipBoxMail-Android-Dns/1")
            .build()

        // execute blocks the calling thread until a reply or a timeout, and use closes the
        // response on every path, including the throw.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The message keeps the status code and at most the first 240 characters of the
                // error body.
                throw IOException("DNS API HTTP ${response.code}: ${responseBody.take(240)}")
            }
            // A successful reply with an empty or non-object body makes JSONObject throw a
            // JSONException instead of returning.
            return JSONObject(responseBody)
        }
    }

    companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * A read timeout of 30 seconds is twice the connect and write limits of 15 seconds.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()

        /**
         * status defaults to "pending" and ok to false. expected and observed are null when absent
         * or JSON null; otherwise optString turns any value into text.
         */
        private fun parseCheck(obj: JSONObject, key: String): RecordCheck {
            val c = obj.getJSONObject(key)
            return RecordCheck(
                ok = c.optBoolean("ok", false),
                status = c.optString("status", "pending"),
                expected = if (c.has("expected") && !c.isNull("expected")) c.optString("expected") else null,
                observed = if (c.has("observed") && !c.isNull("observed")) c.optString("observed") else null,
                detail = c.optString("detail", ""),
            )
        }
    }
}
