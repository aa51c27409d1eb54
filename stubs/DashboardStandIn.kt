// Stands in for the web dashboard that ShipBox links to (https://app.dashboard.example): pairing by QR
// code, web sign-in codes, the device's addresses, requests to the device and their answers, the web
// outbox and retiring addresses. Paths and JSON as archive/ArchiveClient.kt speaks them. The web user's
// part (approve a code, ask the device for something) is here as functions.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import mail.shipbox.app.data.OfflineBufferCrypto
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class DashboardStandIn : HostStandIn {
    class Device(val id: String, val credentialHash: String, val accountId: String, val legacyUserId: String?, val publicKey: String)
    /** [deviceId] is the device that serves the address from its own store; null for an address kept on the dashboard. */
    class Resource(val id: String, val accountId: String, val address: String, val purpose: String, val deviceId: String?)
    class DeviceRequest(val id: String, val deviceId: String, val resource: Resource, val operation: String, val arguments: JSONObject) {
        var answer: JSONObject? = null
    }
    class Sent(val submission: String, val resource: Resource, val message: JSONObject, val recipients: JSONArray)
    private class Connection(val verifier: String, val credentialHash: String, val publicKey: String, val expiresAt: Long) {
        var link: Pair<String, String?>? = null
    }

    val devices = mutableListOf<Device>()
    val resources = mutableListOf<Resource>()
    val requests = mutableListOf<DeviceRequest>()
    val sent = mutableListOf<Sent>()
    /** Addresses and domains retired by devices, in order. */
    val retired = mutableListOf<String>()
    private val pairingCodes = mutableMapOf<String, Pair<String, String?>>()
    private val connections = mutableMapOf<String, Connection>()
    /** Mail waiting for each device id, until acknowledged. */
    private val mailbox = mutableMapOf<String, MutableList<JSONObject>>()
    private val random = SecureRandom()

    @Synchronized
    fun reset() {
        devices.clear(); resources.clear(); requests.clear(); sent.clear(); retired.clear()
        pairingCodes.clear(); connections.clear(); mailbox.clear()
    }

    // ---- the web user's side ------------------------------------------------------------------

    /** The text of the QR code the dashboard shows to link a device to [accountId]. */
    @Synchronized
    fun pairingLink(accountId: String, legacyUserId: String?): String {
        val code = "sbap1_${hex(16)}.${hex(32)}"
        pairingCodes[code] = accountId to legacyUserId
        return "shipbox://connect?origin=https%3A%2F%2Fapp.dashboard.example&account=$accountId#code=$code"
    }

    /** The web user signed in with the code the app opened in the browser. */
    @Synchronized
    fun approveConnection(code: String, accountId: String, legacyUserId: String?) {
        val connection = connections[code.removePrefix("sbac1_").substringBefore('.')]
        require(connection != null && connection.verifier == sha256(code)) { "Código de conexão desconhecido." }
        connection.link = accountId to legacyUserId
    }

    /** An address kept on the dashboard (not one of the device's own mailboxes). */
    @Synchronized
    fun addResource(accountId: String, address: String, purpose: String = "business"): Resource =
        Resource(resourceId(accountId, address), accountId, address.lowercase(), purpose, null).also { resources += it }

    /** Mail arriving at a dashboard address: sealed to each device of the account, as the dashboard keeps it. */
    @Synchronized
    fun deliverMail(address: String, mime: ByteArray, kind: String = "inbox", id: String? = null) {
        val resource = resources.first { it.address == address.lowercase() && it.deviceId == null }
        val checksum = sha256(mime)
        val buffer = id ?: "arc_" + sha256("${resource.accountId}\u0000${resource.address}\u0000$checksum").take(32)
        devices.filter { it.accountId == resource.accountId }.forEach { device ->
            val sealed = OfflineBufferCrypto.sealForTest(Base64.getUrlDecoder().decode(device.publicKey), mime)
            mailbox.getOrPut(device.id) { mutableListOf() } += JSONObject().put("id", buffer)
                .put("resource_id", resource.id).put("address", resource.address).put("sha256", checksum)
                .put("kind", kind).put("received_at", System.currentTimeMillis() / 1000)
                .put("sealed_base64", Base64.getEncoder().encodeToString(sealed))
        }
    }

    /** Asks the device that serves [address] for [operation]; the answer arrives on its next sync. */
    @Synchronized
    fun queueRequest(address: String, operation: String, arguments: JSONObject = JSONObject()): String {
        val resource = resources.first { it.address == address.lowercase() }
        val device = resource.deviceId ?: devices.first { it.accountId == resource.accountId }.id
        return DeviceRequest("req_${hex(12)}", device, resource, operation, arguments).also { requests += it }.id
    }

    /** What the device answered: `{ok, status, result|error}`, or null while unanswered. */
    @Synchronized
    fun answer(requestId: String): JSONObject? = requests.firstOrNull { it.id == requestId }?.answer

    // ---- HTTP ---------------------------------------------------------------------------------

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse? {
        val path = request.path.orEmpty().substringBefore('?')
        val post = request.method == "POST"
        val body = if (post) runCatching { JSONObject(request.body.readUtf8()) }.getOrElse { JSONObject() } else JSONObject()
        return try {
            when {
                post && path == "/v1/archive/pair" -> pair(request, body)
                post && path == "/v1/archive/connections" -> startConnection(request, body)
                !post && path.startsWith("/v1/archive/connections/") -> connectionStatus(request, path.substringAfterLast('/'))
                post && path == "/v1/archive/activate" -> activate(device(request), body)
                post && path == "/v1/archive/sync" -> sync(device(request))
                post && path == "/v1/archive/mail/ack" -> {
                    val ids = body.getJSONArray("ids").let { a -> List(a.length()) { a.getString(it) } }
                    mailbox[device(request).id]?.removeAll { it.getString("id") in ids }
                    ok(JSONObject().put("ok", true))
                }
                post && path.startsWith("/v1/archive/requests/") -> {
                    val device = device(request)
                    val pending = requests.firstOrNull { it.id == path.substringAfterLast('/') && it.deviceId == device.id }
                        ?: return error(404, "Pedido desconhecido.")
                    pending.answer = body
                    ok(JSONObject().put("ok", true))
                }
                path.startsWith("/v1/archive/resources/") -> outbox(device(request), path, post, body)
                post && path == "/v1/archive/retire" -> retire(device(request), body)
                else -> null
            }
        } catch (e: Unauthorized) {
            error(401, "Este aparelho não está conectado ao painel.")
        } catch (e: Exception) {
            error(422, e.message ?: "Pedido inválido.")
        }
    }

    private class Unauthorized : Exception()

    private fun credentialHash(request: RecordedRequest): String {
        val credential = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (!credential.matches(Regex("sbad1_[a-f0-9]{32}\\.[a-f0-9]{64}"))) throw Unauthorized()
        return sha256(credential)
    }

    private fun device(request: RecordedRequest): Device =
        credentialHash(request).let { hash -> devices.firstOrNull { it.credentialHash == hash } } ?: throw Unauthorized()

    /** A credential seen again (a new QR for the same device) keeps its device id. */
    private fun link(credentialHash: String, accountId: String, legacyUserId: String?, publicKey: String): Device {
        val previous = devices.firstOrNull { it.credentialHash == credentialHash }
        previous?.let(devices::remove)
        return Device(previous?.id ?: "dev_${hex(12)}", credentialHash, accountId, legacyUserId, publicKey).also { devices += it }
    }

    private fun linked(device: Device) = JSONObject().put("state", "linked").put("account_id", device.accountId)
        .put("device_id", device.id).put("legacy_user_id", device.legacyUserId ?: JSONObject.NULL)

    private fun pair(request: RecordedRequest, body: JSONObject): MockResponse {
        val hash = credentialHash(request)
        val (account, legacy) = pairingCodes.remove(body.getString("code"))
            ?: return error(404, "Este QR code expirou ou já foi usado. Gere outro no painel.")
        return ok(linked(link(hash, account, legacy, body.getString("public_key"))))
    }

    private fun startConnection(request: RecordedRequest, body: JSONObject): MockResponse {
        val id = body.getString("id")
        require(id.matches(Regex("[a-f0-9]{32}")) && body.getString("verifier").matches(Regex("[a-f0-9]{64}")))
        connections[id] = Connection(body.getString("verifier"), credentialHash(request), body.getString("public_key"), body.getLong("expires_at"))
        return ok(JSONObject().put("id", id).put("state", "pending"))
    }

    private fun connectionStatus(request: RecordedRequest, id: String): MockResponse {
        val hash = credentialHash(request)
        val connection = connections[id]?.takeIf { it.credentialHash == hash && it.expiresAt > System.currentTimeMillis() / 1000 }
            ?: return error(404, "O login expirou. Toque em Entrar ou criar conta para tentar novamente.")
        val (account, legacy) = connection.link ?: return ok(JSONObject().put("state", "pending"))
        connections.remove(id)
        return ok(linked(link(hash, account, legacy, connection.publicKey)))
    }

    /** The device's own mailboxes become addresses it serves, once its relay tokens show they are the web user's. */
    private fun activate(device: Device, body: JSONObject): MockResponse {
        val inventories = body.optJSONArray("inventories") ?: JSONArray()
        val own = mutableListOf<Resource>()
        for (index in 0 until inventories.length()) {
            val inventory = inventories.getJSONObject(index)
            if (device.legacyUserId == null || subject(inventory.getString("access_token")) != device.legacyUserId) {
                return error(403, "Estes endereços pertencem a outra conta.")
            }
            val mailboxes = inventory.getJSONArray("mailboxes")
            for (m in 0 until mailboxes.length()) {
                val address = mailboxes.getJSONObject(m).getString("address").lowercase()
                own += Resource(resourceId(device.accountId, address), device.accountId, address, "personal", device.id)
            }
        }
        resources.removeAll { it.deviceId == device.id }
        resources += own
        return ok(JSONObject().put("ok", true))
    }

    private fun sync(device: Device): MockResponse {
        val served = resources.filter { it.accountId == device.accountId && (it.deviceId == null || it.deviceId == device.id) }
        return ok(JSONObject()
            .put("resources", JSONArray(served.map { resource ->
                JSONObject().put("id", resource.id).put("account_id", resource.accountId).put("address", resource.address)
                    .put("purpose", resource.purpose).put("source", if (resource.deviceId != null) "device" else "archive")
            }))
            .put("mail", JSONArray(mailbox[device.id].orEmpty()))
            .put("requests", JSONArray(requests.filter { it.deviceId == device.id && it.answer == null }.map {
                JSONObject().put("id", it.id).put("resource_id", it.resource.id).put("address", it.resource.address)
                    .put("operation", it.operation).put("arguments", it.arguments)
            })))
    }

    /** `send` hands the message to delivery; `deliveries` reports each recipient's state. */
    private fun outbox(device: Device, path: String, post: Boolean, body: JSONObject): MockResponse {
        val parts = path.removePrefix("/v1/archive/resources/").split('/')
        val resource = resources.firstOrNull { it.id == parts[0] && it.accountId == device.accountId && it.deviceId == null }
            ?: return error(404, "Endereço desconhecido.")
        if (post && parts.getOrNull(1) == "send") {
            val submission = "sub_" + sha256("${resource.accountId}\u0000${resource.id}\u0000${body.getString("operation")}").take(48)
            sent.firstOrNull { it.submission == submission }?.let { return ok(delivery(it, "queued_relay")) }
            val message = body.getJSONObject("message")
            // Each recipient's final state comes from an address-format match alone. Nothing is
            // handed to any mail server, so a well-formed but unreachable address still reads
            // accepted_by_mx.
            val recipients = JSONArray((listOf("to", "cc", "bcc").flatMap { key ->
                message.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            }).map { recipient ->
                val valid = recipient.matches(Regex("[^\\s<>@]+@[^\\s<>@]+\\.[^\\s<>@]+"))
                JSONObject().put("recipient", recipient).put("state", if (valid) "accepted_by_mx" else "failed_permanent")
                    .put("detail", if (valid) JSONObject.NULL else "Endereço inválido.")
            })
            val record = Sent(submission, resource, message, recipients).also { sent += it }
            // The sent copy comes back to the devices like any mail of the address.
            deliverMail(resource.address, mime(resource.address, submission, message), "sent",
                "arc_" + sha256("${resource.accountId}\u0000$submission").take(32))
            return ok(delivery(record, "queued_relay"))
        }
        if (!post && parts.getOrNull(1) == "deliveries") {
            val record = sent.firstOrNull { it.submission == parts.getOrNull(2) && it.resource == resource }
                ?: return error(404, "Envio desconhecido.")
            val states = List(record.recipients.length()) { record.recipients.getJSONObject(it).getString("state") }
            return ok(delivery(record, if (states.all { it == "accepted_by_mx" }) "accepted_by_mx" else "failed_permanent"))
        }
        return error(404, "Caminho desconhecido.")
    }

    private fun delivery(record: Sent, state: String) = JSONObject().put("id", record.submission).put("state", state)
        .put("recipients", if (state == "queued_relay") JSONArray() else record.recipients)

    /** Removes a domain's or an address's resources of the web user whose relay token the device shows. */
    private fun retire(device: Device, body: JSONObject): MockResponse {
        if (device.legacyUserId == null || subject(body.getString("access_token")) != device.legacyUserId) {
            return error(403, "Este endereço pertence a outra conta.")
        }
        val name = body.optString("address").ifBlank { body.getString("domain") }.lowercase()
        val gone = resources.filter { it.accountId == device.accountId && (it.address == name || it.address.endsWith("@$name")) }
        resources.removeAll(gone)
        retired += name
        return ok(JSONObject().put("retired", gone.size))
    }

    /** A plain-text MIME message of what the web user composed. */
    private fun mime(from: String, submission: String, message: JSONObject): ByteArray {
        fun list(key: String) = message.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        val subject = Base64.getEncoder().encodeToString(message.optString("subject").toByteArray())
        return buildString {
            append("From: $from\r\n")
            append("To: ${list("to").joinToString(", ")}\r\n")
            if (list("cc").isNotEmpty()) append("Cc: ${list("cc").joinToString(", ")}\r\n")
            append("Subject: =?UTF-8?B?$subject?=\r\n")
            append("Date: ${ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)}\r\n")
            append("Message-ID: <$submission@app.dashboard.example>\r\n")
            append("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
            append(if (message.isNull("text")) "" else message.getString("text"))
        }.toByteArray()
    }

    private fun subject(jwt: String): String? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(jwt.split('.')[1]))).optString("sub").ifBlank { null }
    }.getOrNull()

    private fun resourceId(accountId: String, address: String) = "res_" + sha256("$accountId\u0000${address.lowercase()}").take(32)

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun sha256(value: String) = sha256(value.toByteArray())
    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private fun ok(body: JSONObject) = jsonResponse(200, body.toString())
    private fun error(code: Int, message: String) = jsonResponse(code, JSONObject().put("error", message).toString())
}
