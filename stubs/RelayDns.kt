/*
 * Stand-in for the relay's DNS helpers (/v1/dns/records, /v1/dns/check), part of RelayStandIn.
 * There is no DNS here: records are computed for the domain (MX and SPF naming the relay's MX host,
 * a DKIM key the relay makes per domain, DMARC) and checked against a zone that a test sets with
 * setRecord()/publishRecords() or a person writes as stubs/zones/<domain>.zone
 * (lines "name [ttl] [IN] TYPE value", "@" = the domain, names without a final dot are relative).
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class RelayDns {
    data class Record(val kind: String, val type: String, val name: String, val value: String, val priority: Int?, val label: String)

    /** name (lower case, no final dot) -> (TYPE, value) pairs. */
    private val zone = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()
    private val dkimPublicKeys = ConcurrentHashMap<String, String>()
    private val marked = ConcurrentHashMap.newKeySet<String>()

    /** Adds one record to the zone, as a person does at their DNS provider. */
    fun setRecord(name: String, type: String, value: String) {
        zone.getOrPut(normalizeName(name)) { java.util.Collections.synchronizedList(mutableListOf()) }
            .add(type.uppercase() to value)
    }

    /** Removes the records of [name] (of one [type], or all). */
    fun removeRecords(name: String, type: String? = null) {
        val key = normalizeName(name)
        if (type == null) zone.remove(key) else zone[key]?.removeAll { it.first == type.uppercase() }
    }

    /** Writes every record the relay asks for [domain] into the zone (on relay host [relayHost]). */
    fun publishRecords(domain: String, relayHost: String = "app.relayhost.example") {
        records(domain, mxHostFor(relayHost)).forEach { record ->
            setRecord(record.name, record.type, if (record.type == "MX") "${record.priority} ${record.value}" else record.value)
        }
    }

    fun isMarked(domain: String): Boolean = domain.lowercase() in marked

    fun reset() {
        zone.clear()
        dkimPublicKeys.clear()
        marked.clear()
    }

    /** The relay's MX host beside the API host it answers on: app.relayhost.example -> mx.relayhost.example. */
    fun mxHostFor(apiHost: String): String = "mx." + apiHost.removePrefix("app.")

    fun records(domain: String, mxHost: String): List<Record> = listOf(
        Record("mx", "MX", domain, mxHost, 10, "Servidor de entrada (MX)"),
        Record("spf", "TXT", domain, "v=spf1 a:$mxHost ~all", null, "Remetentes autorizados (SPF)"),
        Record("dkim", "TXT", "$SELECTOR._domainkey.$domain", "v=DKIM1; k=rsa; p=${dkimPublicKey(domain)}", null, "Assinatura DKIM"),
        Record("dmarc", "TXT", "_dmarc.$domain", "v=DMARC1; p=quarantine; adkim=r; aspf=r", null, "Política DMARC"),
    )

    fun recordsResponse(domain: String, apiHost: String): JSONObject {
        val mxHost = mxHostFor(apiHost)
        val records = JSONArray()
        records(domain, mxHost).forEach { record ->
            records.put(
                JSONObject()
                    .put("kind", record.kind)
                    .put("type", record.type)
                    .put("name", record.name)
                    .put("value", record.value)
                    .put("priority", record.priority ?: JSONObject.NULL)
                    .put("label", record.label)
                    .put("ttl", TTL),
            )
        }
        return JSONObject()
            .put("domain", domain)
            .put("relay_host", mxHost)
            .put("relay_ip", runCatching { InetAddress.getByName(mxHost).hostAddress }.getOrDefault(""))
            .put("dkim_selector", SELECTOR)
            .put("dns_mock", false)
            .put("records", records)
    }

    fun checkResponse(domain: String, apiHost: String, mark: Boolean): JSONObject {
        val mxHost = mxHostFor(apiHost)
        val expected = records(domain, mxHost).associateBy { it.kind }
        val fileZone = zoneFile(domain)
        fun observed(name: String, type: String): List<String> =
            ((zone[normalizeName(name)]?.toList() ?: emptyList()) + (fileZone[normalizeName(name)] ?: emptyList()))
                .filter { it.first == type }
                .map { it.second }

        val mx = expected.getValue("mx").let { record ->
            val found = observed(record.name, "MX")
            check(record, found, found.any { it.trim().split(Regex("\\s+")).last().trimEnd('.').equals(mxHost, true) })
        }
        val spf = expected.getValue("spf").let { record ->
            val found = observed(record.name, "TXT").filter { it.startsWith("v=spf1", true) }
            check(record, found, found.any { it.split(Regex("\\s+")).any { term -> term.equals("a:$mxHost", true) } })
        }
        val dkim = expected.getValue("dkim").let { record ->
            val found = observed(record.name, "TXT").filter { it.contains("v=DKIM1", true) }
            val key = dkimPublicKey(domain)
            check(record, found, found.any { it.replace(Regex("\\s"), "").contains("p=$key") })
        }
        val dmarc = expected.getValue("dmarc").let { record ->
            val found = observed(record.name, "TXT").filter { it.startsWith("v=DMARC1", true) }
            check(record, found, found.isNotEmpty())
        }
        val checks = listOf(mx, spf, dkim, dmarc)
        val okCount = checks.count { it.optBoolean("ok") }
        val allGreen = okCount == checks.size
        if (allGreen && mark) marked += domain.lowercase()
        return JSONObject()
            .put("domain", domain)
            .put("state", if (allGreen) "live" else if (okCount > 0) "partial" else "pending")
            .put("all_green", allGreen)
            .put("ok_count", okCount)
            .put("mock", false)
            .put("marked", allGreen && mark)
            .put("checks", JSONObject().put("mx", mx).put("spf", spf).put("dkim", dkim).put("dmarc", dmarc))
    }

    private fun check(record: Record, found: List<String>, ok: Boolean): JSONObject =
        JSONObject()
            .put("ok", ok)
            .put("status", if (ok) "ok" else if (found.isEmpty()) "missing" else "fail")
            .put("expected", record.value)
            .put("observed", if (found.isEmpty()) JSONObject.NULL else found.joinToString(" | "))
            .put(
                "detail",
                when {
                    ok -> "Registro encontrado."
                    found.isEmpty() -> "Registro ${record.type} em ${record.name} não encontrado."
                    else -> "Registro ${record.type} em ${record.name} diferente do esperado."
                },
            )

    /** The relay's DKIM key for [domain], made on first use and kept (base64 of the public key). */
    private fun dkimPublicKey(domain: String): String = dkimPublicKeys.getOrPut(domain.lowercase()) {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        Base64.getEncoder().encodeToString(generator.generateKeyPair().public.encoded)
    }

    private fun zoneFile(domain: String): Map<String, List<Pair<String, String>>> {
        val file = File(System.getProperty("stubs.zoneDir") ?: "stubs/zones", "$domain.zone")
        if (!file.isFile) return emptyMap()
        val out = mutableMapOf<String, MutableList<Pair<String, String>>>()
        file.readLines().forEach { raw ->
            val line = raw.substringBefore(';').trim()
            if (line.isEmpty()) return@forEach
            val parts = line.split(Regex("\\s+")).toMutableList()
            val owner = parts.removeAt(0)
            while (parts.isNotEmpty() && (parts[0].all { it.isDigit() } || parts[0].equals("IN", true))) parts.removeAt(0)
            if (parts.size < 2) return@forEach
            val type = parts.removeAt(0).uppercase()
            val name = when {
                owner == "@" -> domain
                owner.endsWith(".") -> owner
                else -> "$owner.$domain"
            }
            // TXT values may be split into quoted strings: they join into one.
            val value = parts.joinToString(" ").let { if (type == "TXT") Regex("\"([^\"]*)\"").findAll(it).joinToString("") { m -> m.groupValues[1] }.ifEmpty { it } else it }
            out.getOrPut(normalizeName(name)) { mutableListOf() }.add(type to value)
        }
        return out
    }

    private fun normalizeName(name: String): String = name.trim().trimEnd('.').lowercase()

    companion object {
        const val SELECTOR = "shipbox"
        const val TTL = 300
    }
}
