/*
 * Sends one message by SMTP submission: it reads the greeting, sends EHLO, upgrades with STARTTLS
 * and checks the certificate against the host, sends EHLO again, authenticates with AUTH PLAIN,
 * optionally sends XID, then MAIL FROM, each RCPT TO and DATA with the body. Each step writes one
 * command line and reads the reply through the nested cmd and readReply helpers. These helpers
 * share a reader and writer that switch to the TLS socket after the handshake. An unexpected reply
 * code ends the session and is returned as a Result. A lost final DATA reply is thrown as
 * UncertainDeliveryException instead.
 */
package mail.shipbox.app.net

import android.util.Base64
import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal SMTP submission client.
 */
class SubmissionClient(
    private val host: String,
    private val port: Int,
    private val connectTimeoutMs: Int = 15_000,
    private val soTimeoutMs: Int = 60_000,
) {
    data class Result(val code: Int, val message: String) {
        /**
         * Any 2xx code counts as success, so 250 or 235 is ok but 354 is not.
         */
        val ok: Boolean get() = code in 200..299
    }

    fun send(
        submissionId: String? = null,
        username: String,
        accessToken: String,
        mailFrom: String,
        rcptTo: List<String>,
        rawMime: ByteArray,
    ): Result {
        // Throws IllegalArgumentException before any connection is opened when there are no
        // recipients.
        require(rcptTo.isNotEmpty()) { "rcpt_to empty" }
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket.soTimeout = soTimeoutMs

            // Declared var because both are replaced by streams over the TLS socket after
            // STARTTLS, and readReply and cmd read these variables when they are called, so later
            // calls use the new streams.
            var reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            var writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))

            // Reads a (possibly multi-line) SMTP reply; the code is taken from the last line.
            fun readReply(): Pair<Int, String> {
                val lines = mutableListOf<String>()
                while (true) {
                    val line = reader.readLine() ?: error("SMTP closed")
                    lines.add(line)
                    // A space as the fourth character marks the last line of a reply: "250-SIZE"
                    // continues the reply and "250 OK" ends it, and the code is parsed from that
                    // last line.
                    if (line.length >= 4 && line[3] == ' ') {
                        return line.substring(0, 3).toInt() to lines.joinToString("\n")
                    }
                    // A line shorter than four characters also ends the reply, and its code falls
                    // back to 0 when its first characters are not digits: "25" gives 25 and "OK"
                    // gives 0.
                    if (line.length < 4) {
                        val code = line.take(3).toIntOrNull() ?: 0
                        return code to lines.joinToString("\n")
                    }
                }
            }

            fun cmd(line: String): Pair<Int, String> {
                // Rejecting CR and LF keeps any spliced-in value, such as an address or id, from
                // adding a second command line.
                require('\r' !in line && '\n' !in line) { "invalid SMTP command line" }
                writer.write(line)
                writer.write("\r\n")
                writer.flush()
                return readReply()
            }

            val (greetingCode, greeting) = readReply()
            if (greetingCode != 220) return Result(greetingCode, greeting)

            // Declared var so the EHLO reply after TLS can reuse these names.
            var (code, msg) = cmd("EHLO shipbox-android")
            if (code != 250) return Result(code, msg)

            val (tlsCode, tlsMsg) = cmd("STARTTLS")
            if (tlsCode != 220) return Result(tlsCode, tlsMsg)
            val sslFactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // Wraps the already connected socket, and autoClose true makes closing the TLS socket
            // close the underlying socket too.
            val tlsSocket = sslFactory.createSocket(socket, host, port, true) as SSLSocket
            tlsSocket.soTimeout = soTimeoutMs
            tlsSocket.startHandshake()
            // SSLSocket does not match the certificate to a host name by itself, so the default
            // HTTPS verifier is applied to the session. On a mismatch the socket is closed before
            // any credentials are sent.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tlsSocket.session)) {
                tlsSocket.close()
                throw SSLPeerUnverifiedException("SMTP server certificate does not match $host")
            }
            reader = BufferedReader(InputStreamReader(tlsSocket.getInputStream(), StandardCharsets.UTF_8))
            writer = BufferedWriter(OutputStreamWriter(tlsSocket.getOutputStream(), StandardCharsets.UTF_8))

            // EHLO is sent again because the capabilities announced before the TLS upgrade no
            // longer apply.
            val ehloTls = cmd("EHLO shipbox-android")
            code = ehloTls.first
            msg = ehloTls.second
            if (code != 250) return Result(code, msg)

            // The PLAIN payload is NUL, username, NUL, token, with an empty authorization
            // identity. NO_WRAP keeps the Base64 on one line, which cmd's CR/LF check requires.
            val authPlain = "\u0000$username\u0000$accessToken".toByteArray(StandardCharsets.UTF_8)
            val b64 = Base64.encodeToString(authPlain, Base64.NO_WRAP)
            val authResp = cmd("AUTH PLAIN $b64")
            if (authResp.first != 235) {
                Log.w(TAG, "AUTH failed ${authResp.first} ${authResp.second}")
                return Result(authResp.first, authResp.second)
            }

            if (submissionId != null) {
                // Allows 8 to 96 letters, digits, underscores or hyphens, the same rule
                // SubmissionStatusClient.fetch checks, so this id can later be looked up there.
                require(submissionId.matches(Regex("[A-Za-z0-9_-]{8,96}"))) { "invalid submission id" }
                val (xCode, xMsg) = cmd("XID $submissionId")
                if (xCode != 250) return Result(xCode, xMsg)
            }

            val (fromCode, fromMsg) = cmd("MAIL FROM:<$mailFrom>")
            if (fromCode != 250) return Result(fromCode, fromMsg)

            for (rcpt in rcptTo) {
                val (rc, rm) = cmd("RCPT TO:<$rcpt>")
                // The first recipient the server refuses aborts the whole send before DATA.
                if (rc !in 200..299) return Result(rc, rm)
            }

            val (dataGo, dataMsg) = cmd("DATA")
            // A 354 reply means the server is waiting for the message body.
            if (dataGo != 354) return Result(dataGo, dataMsg)

            // Normalize line endings to CRLF and dot-stuff lines starting with '.'.
            val normalized = String(rawMime, StandardCharsets.UTF_8)
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("\n", "\r\n")
                .lines()
                .joinToString("\r\n") { line ->
                    if (line.startsWith(".")) ".$line" else line
                }
            // For example, "a\n.b" becomes "a\r\n..b". A CRLF is added if missing, then the
            // lone-dot line that ends the body.
            writer.write(normalized)
            if (!normalized.endsWith("\r\n")) writer.write("\r\n")
            writer.write(".\r\n")
            writer.flush()
            // The body has been sent at this point, so a failed read means the server may have
            // accepted the message. Wrapping the error lets callers tell this case apart from
            // failures before DATA.
            val (finalCode, finalMsg) = try {
                readReply()
            } catch (error: Exception) {
                throw UncertainDeliveryException(error)
            }
            try {
                cmd("QUIT")
            } catch (_: Exception) {
                // QUIT after a final DATA reply is best-effort and must not turn a known result into uncertainty.
            }
            // The DATA reply is returned whatever QUIT did, and callers check ok.
            return Result(finalCode, finalMsg)
        }
    }

    companion object {
        private const val TAG = "SubmissionClient"
    }
}
