/*
 * Stand-in for the relay server (app.service.example and app.relayhost.example), serving what the
 * app's own clients send: device register/refresh (net.DeviceRegisterClient) with unsigned
 * JWT-shaped tokens, push token and wake ack (notify.FcmRegistrar), the WebSocket /v1/ws of
 * net.WsMailClient (auth, presence, heartbeat, live delivery, offline buffer drain), submissions and
 * their per-recipient status (net.HttpsSubmissionClient, net.SubmissionStatusClient), DNS helpers
 * (RelayDns), the app update (update.UpdateChecker), /catalog.json (ai.LlmCatalogClient) and the
 * purchase verification (billing.BillingEntitlementClient), which always refuses.
 * Wire format: the clients named above. Mail between mailboxes on this relay is delivered for
 * real; there is no outside network, so other recipients fail.
 */
package stubs

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import mail.shipbox.app.ai.LlmProviders
import mail.shipbox.app.data.OfflineBufferCrypto
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn : HostStandIn {
    data class Claims(val userId: String, val email: String, val deviceId: String, val scopes: List<String>, val exp: Long)

    /** A per-recipient state as GET /v1/submissions/{id} reports it. */
    class RecipientState(val recipient: String, @Volatile var state: String, @Volatile var smtpCode: Int?, @Volatile var detail: String?)

    class Submission(val id: String, val userId: String?, val mailFrom: String, val recipients: List<RecipientState>)

    /** A push the relay would send through FCM; a test hands [data] to FcmMessagingService. */
    data class Wake(val wakeId: String, val deviceId: String, val fcmToken: String, val mailbox: String, val data: Map<String, String>) {
        @Volatile var acked: Boolean = false
    }

    private class Mailbox(val address: String, val userId: String, @Volatile var deviceId: String) {
        @Volatile var devicePublicKey: ByteArray? = null
    }

    /** One recipient's copy, kept until the device acks it ok. */
    private class Delivery(
        val id: String,
        val mailbox: String,
        val mailFrom: String,
        val mime: ByteArray,
        val state: RecipientState,
    ) {
        val sha256 = sha256Hex(mime)
        val receivedAt: String = Instant.now().toString()
        var inFlight: Session? = null
        var chunkCount = 1
        val ackedChunks = mutableSetOf<Int>()
    }

    private class Update(val versionCode: Int, val versionName: String, val apk: ByteArray, val minSupported: Int, val releaseNotes: String?) {
        val sha256 = sha256Hex(apk)
        val publishedAt: String = Instant.now().toString()
    }

    val dns = RelayDns()

    /** Lifetime of issued tokens; the app renews below one hour, so the default is a day. */
    @Volatile var tokenTtlSeconds: Long = 86_400

    private val lock = Any()
    private val mailboxes = HashMap<String, Mailbox>()
    private val tokens = ConcurrentHashMap<String, Claims>()
    private val submissions = LinkedHashMap<String, Submission>()
    private val pending = mutableListOf<Delivery>()
    private val sessions = CopyOnWriteArrayList<Session>()
    private val fcmTokens = ConcurrentHashMap<String, String>()
    private val wakes = CopyOnWriteArrayList<Wake>()
    private val billingRequests = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var update: Update? = null
    private val sequence = AtomicLong()

    // ---- hooks for tests and a person ------------------------------------------------------

    /** Holds [apk] as the newest release: /v1/app/update offers it to older versions, with its real SHA-256. */
    fun publishUpdate(apk: File, versionCode: Int, versionName: String, minSupported: Int = 1, releaseNotes: String? = null) {
        update = Update(versionCode, versionName, apk.readBytes(), minSupported, releaseNotes)
    }

    /** Mail arriving from outside for a mailbox on this relay, as its MX would take it in; returns the submission id. */
    fun receiveFromOutside(mailFrom: String, rcptTo: List<String>, mime: ByteArray): String {
        val id = "ext_" + randomHex(20)
        accept(id, null, mailFrom, rcptTo, mime)
        return id
    }

    /** Per-recipient states of a submission, or null when unknown. */
    fun submission(id: String): Submission? = synchronized(lock) { submissions[id] }

    /** Copies not yet acked by the device of [mailbox]. */
    fun pendingFor(mailbox: String): Int = synchronized(lock) { pending.count { it.mailbox == mailbox.lowercase() } }

    /** True while a WebSocket session holds presence for [mailbox]. */
    fun isOnline(mailbox: String): Boolean = sessionFor(mailbox.lowercase()) != null

    fun userOf(mailbox: String): String? = synchronized(lock) { mailboxes[mailbox.lowercase()]?.userId }

    fun fcmToken(deviceId: String): String? = fcmTokens[deviceId]

    fun wakes(): List<Wake> = wakes.toList()

    fun billingRequests(): List<JSONObject> = billingRequests.toList()

    /** Claims of a token this relay issued and that has not expired, else null. */
    fun claims(accessToken: String?): Claims? {
        val known = tokens[accessToken?.trim() ?: return null] ?: return null
        return known.takeIf { it.exp > System.currentTimeMillis() / 1000 }
    }

    /** Closes every WebSocket session from the server side, as a relay restart does. */
    fun closeSessions() {
        sessions.forEach { it.socket?.close(1001, "relay restart") }
    }

    fun reset() {
        closeSessions()
        synchronized(lock) {
            mailboxes.clear()
            submissions.clear()
            pending.clear()
        }
        tokens.clear()
        fcmTokens.clear()
        wakes.clear()
        billingRequests.clear()
        update = null
        tokenTtlSeconds = 86_400
        dns.reset()
    }

    /** An unsigned JWT-shaped token (exp, sub, email, scopes), kept so that the relay knows it. */
    fun issueToken(userId: String, email: String, deviceId: String): String {
        val exp = System.currentTimeMillis() / 1000 + tokenTtlSeconds
        val scopes = listOf("mail:receive", "mail:submit")
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("sub", userId)
            .put("email", email)
            .put("device_id", deviceId)
            .put("scopes", JSONArray(scopes))
            .put("iat", System.currentTimeMillis() / 1000)
            .put("exp", exp)
            .put("jti", randomHex(16))
        val token = "${base64Url(header.toString().toByteArray())}.${base64Url(payload.toString().toByteArray())}."
        tokens[token] = Claims(userId, email, deviceId, scopes, exp)
        return token
    }

    // ---- HTTP ------------------------------------------------------------------------------

    override fun dispatch(request: RecordedRequest): MockResponse? {
        val path = request.pathOnly()
        return when (request.method to path) {
            "POST" to "/v1/device/register" -> register(request)
            "POST" to "/v1/device/refresh" -> refresh(request)
            "POST" to "/v1/device/fcm" -> fcmToken(request)
            "POST" to "/v1/device/fcm-wake-ack" -> wakeAck(request)
            "GET" to "/v1/ws" -> MockResponse().withWebSocketUpgrade(Session())
            "POST" to "/v1/submissions" -> submit(request)
            "POST" to "/v1/dns/records" -> body(request).optString("domain").trim().lowercase()
                .takeIf { it.isNotEmpty() }
                ?.let { jsonResponse(200, dns.recordsResponse(it, request.hostName()).toString()) }
                ?: refuse(400, "domain required")
            "POST" to "/v1/dns/check" -> body(request).let { json ->
                val domain = json.optString("domain").trim().lowercase()
                if (domain.isEmpty()) refuse(400, "domain required")
                else jsonResponse(200, dns.checkResponse(domain, request.hostName(), json.optBoolean("mark", false)).toString())
            }
            "GET" to "/v1/app/update" -> updateCheck(request)
            "GET" to "/catalog.json" -> jsonResponse(200, catalog().toString())
            "POST" to "/v1/billing/verify" -> {
                // The verification server always refuses: no purchase is granted here.
                billingRequests += body(request)
                refuse(403, "purchase_not_verified")
            }
            else -> when {
                request.method == "GET" && path.startsWith("/v1/submissions/") -> status(request, path.removePrefix("/v1/submissions/"))
                request.method == "GET" && path.startsWith("/v1/app/apk/") -> apk(path.removePrefix("/v1/app/apk/"))
                else -> null
            }
        }
    }

    private fun register(request: RecordedRequest): MockResponse {
        val json = body(request)
        val domain = json.optString("domain").trim().lowercase()
        val email = json.optString("primary_email").trim().lowercase()
        val deviceId = json.optString("device_id").trim()
        if (domain.isEmpty() || deviceId.isEmpty() || !email.endsWith("@$domain") || email.length <= domain.length + 1) {
            return refuse(400, "invalid registration")
        }
        val userId = synchronized(lock) {
            // A mailbox registered before stays with its user; the device registering it is bound to it.
            val existing = mailboxes[email]
            if (existing != null) {
                existing.deviceId = deviceId
                existing.userId
            } else {
                val user = json.optString("relay_user_id").trim().ifEmpty { "usr_" + randomHex(20) }
                mailboxes[email] = Mailbox(email, user, deviceId)
                user
            }
        }
        return jsonResponse(
            200,
            JSONObject().put("user_id", userId).put("mailbox", email).put("access_token", issueToken(userId, email, deviceId)).toString(),
        )
    }

    private fun refresh(request: RecordedRequest): MockResponse {
        val caller = claims(bearer(request)) ?: return refuse(401, "invalid_token")
        val json = body(request)
        val email = json.optString("primary_email").trim().lowercase().ifEmpty { caller.email }
        val deviceId = json.optString("device_id").trim().ifEmpty { caller.deviceId }
        if (userOf(email) != caller.userId) return refuse(403, "mailbox not owned by this user")
        return jsonResponse(
            200,
            JSONObject()
                .put("access_token", issueToken(caller.userId, email, deviceId))
                .put("user_id", caller.userId)
                .put("mailbox", email)
                .toString(),
        )
    }

    private fun fcmToken(request: RecordedRequest): MockResponse {
        claims(bearer(request)) ?: return refuse(401, "invalid_token")
        val json = body(request)
        val deviceId = json.optString("device_id").trim()
        val token = json.optString("fcm_token").trim()
        if (deviceId.isEmpty() || token.isEmpty()) return refuse(400, "device_id and fcm_token required")
        fcmTokens[deviceId] = token
        return jsonResponse(200, JSONObject().put("ok", true).toString())
    }

    private fun wakeAck(request: RecordedRequest): MockResponse {
        claims(bearer(request)) ?: return refuse(401, "invalid_token")
        val json = body(request)
        val wake = wakes.firstOrNull { it.wakeId == json.optString("wake_id") && it.deviceId == json.optString("device_id") }
            ?: return refuse(404, "unknown wake")
        wake.acked = true
        return jsonResponse(200, JSONObject().put("ok", true).toString())
    }

    private fun submit(request: RecordedRequest): MockResponse {
        val caller = claims(bearer(request)) ?: return refuse(401, "invalid_token")
        if ("mail:submit" !in caller.scopes) return refuse(403, "missing scope mail:submit")
        val json = body(request)
        val id = json.optString("submission_id")
        val mailFrom = json.optString("mail_from").trim().lowercase()
        val rcptTo = json.optJSONArray("rcpt_to")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
        val mime = runCatching { Base64.getDecoder().decode(json.optString("mime_base64")) }.getOrNull()
        if (!id.matches(Regex("[A-Za-z0-9_-]{8,96}")) || rcptTo.isEmpty() || mime == null || mime.isEmpty()) {
            return refuse(400, "invalid submission")
        }
        // A user sends from the domains of its own mailboxes only.
        val ownDomains = synchronized(lock) { mailboxes.values.filter { it.userId == caller.userId }.map { it.address.substringAfter('@') } }
        if (mailFrom.substringAfter('@') !in ownDomains) return refuse(403, "sender not allowed")
        synchronized(lock) {
            submissions[id]?.let { known ->
                // A retried submission is answered again and delivered once.
                return if (known.userId == caller.userId) accepted(known) else refuse(409, "submission id in use")
            }
        }
        return accepted(accept(id, caller.userId, mailFrom, rcptTo, mime))
    }

    private fun accepted(submission: Submission): MockResponse {
        val failed = submission.recipients.all { it.state == "failed_permanent" }
        val body = if (failed) {
            JSONObject().put("code", 550).put("message", submission.recipients.first().detail)
        } else {
            JSONObject().put("code", 250).put("message", "2.0.0 Ok: queued as ${submission.id}")
        }
        return jsonResponse(200, body.toString())
    }

    private fun accept(id: String, userId: String?, mailFrom: String, rcptTo: List<String>, mime: ByteArray): Submission {
        val deliveries = mutableListOf<Delivery>()
        val submission = synchronized(lock) {
            val hostedDomains = mailboxes.keys.map { it.substringAfter('@') }.toSet()
            val states = rcptTo.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct().map { recipient ->
                when {
                    mailboxes.containsKey(recipient) -> RecipientState(recipient, "queued_relay", null, null).also {
                        deliveries += Delivery("dlv_" + randomHex(20), recipient, mailFrom, mime, it)
                    }
                    recipient.substringAfter('@') in hostedDomains ->
                        RecipientState(recipient, "failed_permanent", 550, "5.1.1 <$recipient>: mailbox unknown")
                    else ->
                        RecipientState(recipient, "failed_permanent", 550, "5.4.4 <$recipient>: no route (the stand-in relay has no outside network)")
                }
            }
            Submission(id, userId, mailFrom, states).also {
                submissions[id] = it
                pending += deliveries
            }
        }
        deliveries.forEach { route(it) }
        return submission
    }

    private fun status(request: RecordedRequest, id: String): MockResponse {
        val caller = claims(bearer(request)) ?: return refuse(401, "invalid_token")
        val found = submission(id)?.takeIf { it.userId == caller.userId } ?: return refuse(404, "unknown submission")
        val recipients = JSONArray()
        found.recipients.forEach { state ->
            recipients.put(
                JSONObject()
                    .put("recipient_id", recipientId(found.id, state.recipient))
                    .put("recipient", state.recipient)
                    .put("state", state.state)
                    .put("smtp_code", state.smtpCode ?: JSONObject.NULL)
                    .put("detail", state.detail ?: JSONObject.NULL),
            )
        }
        return jsonResponse(200, JSONObject().put("submission_id", found.id).put("recipients", recipients).toString())
    }

    private fun updateCheck(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val current = url?.queryParameter("versionCode")?.toIntOrNull() ?: return refuse(400, "versionCode required")
        val held = update?.takeIf { it.versionCode > current && url.queryParameter("package") == "mail.shipbox.app" }
            ?: return jsonResponse(200, JSONObject().put("update_available", false).put("versionCode", current).toString())
        return jsonResponse(
            200,
            JSONObject()
                .put("update_available", true)
                .put("versionCode", held.versionCode)
                .put("versionName", held.versionName)
                .put("apk_url", "https://${request.hostName()}/v1/app/apk/${held.versionCode}")
                .put("sha256", held.sha256)
                .put("mandatory", current < held.minSupported)
                .put("release_notes", held.releaseNotes ?: JSONObject.NULL)
                .put("min_supported", held.minSupported)
                .put("published_at", held.publishedAt)
                .toString(),
        )
    }

    private fun apk(versionCode: String): MockResponse {
        val held = update?.takeIf { it.versionCode.toString() == versionCode } ?: return refuse(404, "unknown release")
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(okio.Buffer().write(held.apk))
    }

    /** Every provider the app knows, each offering the models the LLM stand-in serves. */
    private fun catalog(): JSONObject {
        val providers = JSONArray()
        LlmProviders.all.forEach { provider ->
            val models = JSONArray()
            StandInServer.llm.models.forEach { model ->
                models.put(JSONObject().put("id", model).put("name", model).put("description", "Modelo do stand-in em ${provider.name}"))
            }
            providers.put(JSONObject().put("slug", provider.slug).put("name", provider.name).put("url", provider.chatUrl).put("models", models))
        }
        return JSONObject().put("generated_at", Instant.now().toString()).put("providers", providers)
    }

    // ---- delivery --------------------------------------------------------------------------

    private fun sessionFor(mailbox: String): Session? = sessions.lastOrNull { it.ready && mailbox in it.presence }

    /** Offers [delivery] to its mailbox's live session; without one it waits (sealed once the device key is known) and the device is woken. */
    private fun route(delivery: Delivery) {
        val session = sessionFor(delivery.mailbox)
        if (session != null) {
            session.offer(delivery)
            return
        }
        val mailbox = synchronized(lock) { mailboxes[delivery.mailbox] } ?: return
        val token = fcmTokens[mailbox.deviceId] ?: return
        val wakeId = "wk_" + randomHex(20)
        wakes += Wake(
            wakeId,
            mailbox.deviceId,
            token,
            mailbox.address,
            mapOf("action" to "wake", "reason" to "new_mail", "wake_id" to wakeId, "message_id" to delivery.id),
        )
    }

    private fun delivered(delivery: Delivery) {
        synchronized(lock) { pending.remove(delivery) }
        delivery.state.state = "accepted_by_mx"
        delivery.state.smtpCode = 250
        delivery.state.detail = "2.0.0 stored on the recipient's device"
    }

    private fun retryLater(delivery: Delivery, reason: String?) {
        synchronized(lock) { delivery.inFlight = null }
        delivery.state.state = "deferred"
        delivery.state.smtpCode = 451
        delivery.state.detail = "4.0.0 device asked to retry: ${reason ?: "no reason"}"
    }

    /** One WebSocket session of a device: auth, presence, then deliveries for its mailboxes. */
    private inner class Session : WebSocketListener() {
        @Volatile var socket: WebSocket? = null
        @Volatile var sessionClaims: Claims? = null
        @Volatile var ready = false
        val presence: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private var maxChunkBytes = 65_536

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            sessions += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return send("error", JSONObject().put("message", "bad frame"))
            val id = if (frame.has("id")) frame.optString("id") else null
            val payload = frame.optJSONObject("payload") ?: JSONObject()
            val type = frame.optString("type")
            if (type == "auth") return auth(payload, id)
            if (sessionClaims == null) return send("error", JSONObject().put("code", "not_authenticated").put("message", "auth first"), id)
            when (type) {
                "presence.register" -> register(payload, id)
                "presence.heartbeat" -> send("presence.heartbeat.ok", JSONObject().put("online", ready && presence.isNotEmpty()), id)
                "presence.unregister" -> {
                    payload.optJSONArray("mailboxes")?.let { array -> (0 until array.length()).forEach { presence -= array.optString(it).lowercase() } }
                    endDeliveries()
                }
                "ping" -> send("pong", JSONObject(), id)
                "fcm.register" -> payload.optString("fcm_token").takeIf { it.isNotBlank() }?.let { fcmTokens[sessionClaims!!.deviceId] = it }
                "mail.offer.accept" -> inFlight(payload.optString("delivery_id"))?.let { sendChunks(it) }
                "mail.offer.reject" -> inFlight(payload.optString("delivery_id"))?.let { delivery ->
                    synchronized(lock) { pending.remove(delivery) }
                    delivery.state.state = "failed_permanent"
                    delivery.state.smtpCode = payload.optInt("smtp_code", 550)
                    delivery.state.detail = "device refused: ${payload.optString("reason")}"
                }
                "mail.chunk.ack" -> inFlight(payload.optString("delivery_id"))?.let { delivery ->
                    val complete = synchronized(lock) {
                        delivery.ackedChunks += payload.optInt("index")
                        delivery.ackedChunks.size == delivery.chunkCount
                    }
                    if (complete) {
                        send(
                            "mail.complete",
                            JSONObject().put("delivery_id", delivery.id).put("sha256", delivery.sha256).put("size_bytes", delivery.mime.size),
                        )
                    }
                }
                "mail.ack" -> inFlight(payload.optString("delivery_id"))?.let { acked(it, payload) }
                "buffer.drain.request" -> drain(payload, id)
                "buffer.ack" -> inFlight(payload.optString("buffer_id"))?.let { delivery ->
                    acked(delivery, payload)
                    if (payload.optString("status") == "ok") send("buffer.ack.ok", JSONObject().put("buffer_id", delivery.id))
                }
                else -> Unit // session.signal, pong: nothing to answer
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        private fun auth(payload: JSONObject, id: String?) {
            val found = this@RelayStandIn.claims(payload.optString("access_token"))
            val protocolOk = payload.optInt("protocol_min", 1) <= 1 && payload.optInt("protocol_max", 1) >= 1
            when {
                found == null -> send("auth.err", JSONObject().put("code", "invalid_token").put("message", "token unknown or expired"), id)
                !protocolOk -> send("auth.err", JSONObject().put("code", "unsupported_protocol").put("message", "protocol 1 only"), id)
                else -> {
                    sessionClaims = found
                    send(
                        "auth.ok",
                        JSONObject()
                            .put("session_id", "ses_" + randomHex(20))
                            .put("user_id", found.userId)
                            .put("scopes", JSONArray(found.scopes))
                            .put("heartbeat_interval_s", 25)
                            .put("heartbeat_timeout_s", 60),
                        id,
                    )
                }
            }
        }

        private fun register(payload: JSONObject, id: String?) {
            val userId = sessionClaims!!.userId
            val asked = payload.optJSONArray("mailboxes")?.let { array -> (0 until array.length()).map { array.optString(it).trim().lowercase() } }.orEmpty()
            val key = payload.optString("device_pubkey").takeIf { it.isNotBlank() }?.let { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }
            payload.optJSONObject("capabilities")?.optInt("max_chunk_bytes", 65_536)?.takeIf { it > 0 }?.let { maxChunkBytes = minOf(it, 65_536) }
            // Presence is granted for the mailboxes owned by the token's user.
            val granted = synchronized(lock) {
                asked.mapNotNull { mailboxes[it] }.filter { it.userId == userId }.onEach { mailbox ->
                    if (key != null) mailbox.devicePublicKey = key
                }.map { it.address }
            }
            presence += granted
            ready = granted.isNotEmpty()
            send("presence.ok", JSONObject().put("mx_ready", ready).put("mailboxes", JSONArray(granted)), id)
            if (!ready) return
            // Mail kept while the device was away and never sealed goes out live now.
            val waiting = synchronized(lock) { pending.filter { it.inFlight == null && it.mailbox in presence && keyOf(it.mailbox) == null } }
            waiting.forEach { offer(it) }
        }

        fun offer(delivery: Delivery) {
            synchronized(lock) {
                if (delivery.inFlight != null) return
                delivery.inFlight = this
                delivery.ackedChunks.clear()
                delivery.chunkCount = maxOf(1, (delivery.mime.size + maxChunkBytes - 1) / maxChunkBytes)
            }
            send(
                "mail.offer",
                JSONObject()
                    .put("delivery_id", delivery.id)
                    .put("mail_from", delivery.mailFrom)
                    .put("rcpt_to", JSONArray().put(delivery.mailbox))
                    .put("size_bytes", delivery.mime.size)
                    .put("chunk_count", delivery.chunkCount)
                    .put("received_at", delivery.receivedAt),
                "s-offer-${sequence.incrementAndGet()}",
            )
        }

        private fun sendChunks(delivery: Delivery) {
            chunks(delivery.mime).forEachIndexed { index, part ->
                send(
                    "mail.chunk",
                    JSONObject()
                        .put("delivery_id", delivery.id)
                        .put("index", index)
                        .put("total", delivery.chunkCount)
                        .put("encoding", "base64url")
                        .put("data", base64Url(part)),
                )
            }
        }

        /** Offline mail for this session's mailboxes, sealed to the device key of each, as buffer frames. */
        private fun drain(payload: JSONObject, id: String?) {
            val asked = payload.optJSONArray("mailboxes")?.let { array -> (0 until array.length()).map { array.optString(it).lowercase() } }.orEmpty()
            val mailboxesAsked = presence.filter { asked.isEmpty() || it in asked }
            val items = synchronized(lock) {
                pending.filter { it.inFlight == null && it.mailbox in mailboxesAsked && keyOf(it.mailbox) != null }
                    .onEach { it.inFlight = this }
            }
            if (items.isEmpty()) {
                send("buffer.drain.empty", JSONObject().put("mailboxes", JSONArray(mailboxesAsked)), id)
                return
            }
            send("buffer.drain.start", JSONObject().put("count", items.size), id)
            items.forEach { delivery ->
                val sealed = OfflineBufferCrypto.sealForTest(keyOf(delivery.mailbox)!!, delivery.mime)
                val parts = chunks(sealed)
                send(
                    "buffer.offer",
                    JSONObject()
                        .put("buffer_id", delivery.id)
                        .put("mailbox", delivery.mailbox)
                        .put("mail_from", delivery.mailFrom)
                        .put("sha256", delivery.sha256)
                        .put("size_bytes", delivery.mime.size)
                        .put("chunk_count", parts.size)
                        .put("ciphertext_bytes", sealed.size),
                )
                parts.forEachIndexed { index, part ->
                    send("buffer.chunk", JSONObject().put("buffer_id", delivery.id).put("index", index).put("encoding", "base64url").put("data", base64Url(part)))
                }
                send("buffer.complete", JSONObject().put("buffer_id", delivery.id).put("sha256", delivery.sha256))
            }
            send("buffer.drain.end", JSONObject().put("count", items.size))
        }

        private fun acked(delivery: Delivery, payload: JSONObject) {
            if (payload.optString("status") == "ok") delivered(delivery) else retryLater(delivery, payload.optString("reason"))
        }

        private fun inFlight(deliveryId: String): Delivery? =
            synchronized(lock) { pending.firstOrNull { it.id == deliveryId && it.inFlight === this } }

        private fun keyOf(mailbox: String): ByteArray? = synchronized(lock) { mailboxes[mailbox]?.devicePublicKey }

        private fun chunks(bytes: ByteArray): List<ByteArray> =
            (0 until maxOf(1, (bytes.size + maxChunkBytes - 1) / maxChunkBytes)).map { index ->
                bytes.copyOfRange(index * maxChunkBytes, minOf(bytes.size, (index + 1) * maxChunkBytes))
            }

        /** Copies this session held but the device never acked wait for the next session. */
        private fun endDeliveries(): List<Delivery> =
            synchronized(lock) { pending.filter { it.inFlight === this && it.mailbox !in presence }.onEach { it.inFlight = null } }

        private fun end() {
            sessions -= this
            ready = false
            presence.clear()
            endDeliveries().forEach { route(it) }
        }

        private fun send(type: String, payload: JSONObject, id: String? = null) {
            val frame = JSONObject().put("v", 1).put("type", type)
            if (id != null) frame.put("id", id)
            socket?.send(frame.put("payload", payload).toString())
        }
    }

    companion object {
        /** The id MailRepository derives for its own delivery events: rcp_ + the first 16 bytes of SHA-256, in hex. */
        fun recipientId(submissionId: String, recipient: String): String =
            "rcp_" + MessageDigest.getInstance("SHA-256")
                .digest("$submissionId\u0000${recipient.trim().lowercase()}".toByteArray())
                .take(16)
                .joinToString("") { "%02x".format(it) }

        private fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun randomHex(length: Int): String = UUID.randomUUID().toString().replace("-", "").take(length)

        private fun body(request: RecordedRequest): JSONObject =
            runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())

        private fun bearer(request: RecordedRequest): String? =
            request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

        private fun refuse(code: Int, error: String): MockResponse = jsonResponse(code, JSONObject().put("error", error).toString())
    }
}
