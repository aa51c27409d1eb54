package mail.shipbox.app.data

import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MimeParse
import mail.shipbox.app.util.MimeTextiness
import org.json.JSONArray

class MailRepository {

    companion object {
        val SUPPORTED_LLM_KINDS = setOf("", "openai_compatible")

        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "".format(it) }

        fun parseAddressList(raw: String?): List<String> {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return emptyList()
            if (text.startsWith("[")) {
                return try {
                    val array = JSONArray(text)
                    buildList {
                        for (i in 0 until array.length()) {
                            extractEmail(array.optString(i).trim())?.let { add(it) }
                        }
                    }
                } catch (e: Exception) { emptyList() }
            }
            return text.split(',', ';').mapNotNull { extractEmail(it.trim()) }
        }

        fun extractEmail(raw: String): String? {
            val emailMatch = "".toRegex()
                .find(raw)?.groupValues?.get(1)?.trim()
            return (emailMatch ?: raw.trim()).takeIf { it.contains("@") }
        }

        fun displayName(fromHeader: String): String {
            val decoded = MimeParse.decodeHeader(fromHeader).trim()
            val name = decoded.substringBefore("<").trim()
            if (name.isNotBlank() && !name.startsWith("=")) return name
            val email = extractEmail(decoded) ?: decoded
            return email.substringBefore("@").ifBlank { email }
        }

        fun avatarInitial(fromHeader: String): String {
            val name = displayName(fromHeader)
            return name.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
        }

        fun sanitizeFilename(name: String): String {
            val base = name.substringAfterLast('/').substringAfterLast('\\')
                .ifBlank { "anexo" }
                .replace(Regex(""), "_")
                .take(120)
            return base.ifBlank { "anexo" }
        }

        fun formatSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes"
            val kb = bytes / 1024.0
            if (kb < 1024) return String.format(Locale.US, "", kb)
            val mb = kb / 1024.0
            return String.format(Locale.US, "", mb)
        }

        fun formatDateTimeShort(iso: String?): String = formatDateTime(iso, compact = true)
        fun formatDateTimeFull(iso: String?): String = formatDateTime(iso, compact = false)

        private fun formatDateTime(iso: String?, compact: Boolean): String {
            val raw = iso?.trim().orEmpty()
            if (raw.isBlank()) return ""
            val value = raw.replace(' ', 'T')
            val zone = ZoneId.systemDefault()
            val parsed = runCatching { OffsetDateTime.parse(value).toInstant().atZone(zone) }
                .recoverCatching { Instant.parse(value).atZone(zone) }
                .recoverCatching { LocalDateTime.parse(value.take(19)).atZone(zone) }
                .getOrNull() ?: return raw
            val now = ZonedDateTime.now(zone)
            val fmtTime = DateTimeFormatter.ofPattern("")
            val fmtDay = DateTimeFormatter.ofPattern("")
            val fmtFull = DateTimeFormatter.ofPattern("dd/MM/yyyy")
            return when {
                parsed.toLocalDate() == now.toLocalDate() -> parsed.format(fmtTime)
                compact && parsed.year == now.year -> parsed.format(fmtDay)
                compact -> parsed.format(fmtFull)
                else -> parsed.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
            }
        }

        private fun singleLine(value: String): String = value.replace(Regex("[\\r\\n]+"), " ")

        fun rfc2047(value: String): String {
            if (value.all { it.code < 128 }) return value
            val encoded = Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            return "=?UTF-8?B?$encoded?="
        }

        fun looksLikeEncodedBody(text: String?): Boolean {
            val value = text?.trim().orEmpty()
            if (value.isEmpty()) return false
            return MimeTextiness.looksLikeSuspiciousPersisted(value)
        }

        fun buildMime(
            from: String,
            to: List<String>,
            cc: List<String>,
            bcc: List<String>,
            subject: String,
            body: String,
            bodyHtml: String? = null,
            messageId: String,
            attachments: List<MimeAttachmentPart> = emptyList(),
            inReplyTo: String? = null,
            references: String? = null,
            replyTo: String? = null,
        ): ByteArray {
            val sb = StringBuilder()
            sb.append("Message-ID: ${singleLine(messageId)}\r\n")
            sb.append("Date: ${OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)}\r\n")
            sb.append("From: ${singleLine(from)}\r\n")
            if (!replyTo.isNullOrBlank()) {
                // Reply-To must be a single bare address.
                require(
                    replyTo.length <= 254 &&
                        replyTo.none { it.isWhitespace() || it == '<' || it == '>' } &&
                        replyTo.count { it == '@' } == 1
                ) { "Invalid Reply-To" }
                sb.append("Reply-To: $replyTo\r\n")
            }
            sb.append("${to.joinToString(", ") { singleLine(it) }}\r\n")
            if (cc.isNotEmpty()) sb.append("${cc.joinToString(", ") { singleLine(it) }}\r\n")
            inReplyTo?.takeIf { it.isNotBlank() }?.let { sb.append("In-Reply-To: ${singleLine(it)}\r\n") }
            references?.takeIf { it.isNotBlank() }?.let { sb.append("References: ${singleLine(it)}\r\n") }
            sb.append("Subject: ${rfc2047(singleLine(subject))}\r\n")
            sb.append("MIME-Version: 1.0\r\n")

            val normalizedText = body.replace("\r\n", "\n").replace("\n", "\r\n")
            val plain = if (normalizedText.endsWith("\r\n")) normalizedText else normalizedText + "\r\n"

            fun appendAlternative(sb: StringBuilder, plain: String, html: String?) {
                if (html.isNullOrBlank()) {
                    sb.append("Content-Type: text/plain; charset=utf-8\r\n")
                    sb.append("Content-Transfer-Encoding: 8bit\r\n")
                    sb.append("\r\n")
                    sb.append(plain)
                    return
                }
                val altBoundary = "----=_ShipBoxAlt_${Ids.attachment()}"
                sb.append("Content-Type: multipart/alternative; boundary=\"$altBoundary\"\r\n")
                sb.append("\r\n")
                sb.append("--$altBoundary\r\n")
                sb.append("Content-Type: text/plain; charset=utf-8\r\n")
                sb.append("Content-Transfer-Encoding: 8bit\r\n")
                sb.append("\r\n")
                sb.append(plain)
                sb.append("--$altBoundary\r\n")
                sb.append("Content-Type: text/html; charset=utf-8\r\n")
                sb.append("Content-Transfer-Encoding: 8bit\r\n")
                sb.append("\r\n")
                val normalizedHtml = html.replace("\r\n", "\n").replace("\n", "\r\n")
                sb.append(normalizedHtml)
                sb.append("\r\n--$altBoundary--\r\n")
            }

            if (attachments.isEmpty()) {
                appendAlternative(sb, plain, bodyHtml)
            } else {
                val boundary = "----=_ShipBox_${Ids.attachment()}"
                sb.append("Content-Type: multipart/mixed; boundary=\"$boundary\"\r\n")
                sb.append("\r\n")
                sb.append("This is a multi-part message in MIME format.\r\n")
                sb.append("--$boundary\r\n")
                appendAlternative(sb, plain, bodyHtml)
                for (attachment in attachments) {
                    sb.append("--$boundary\r\n")
                    val mime = singleLine(attachment.mimeType).ifBlank { "application/octet-stream" }
                    val safeName = singleLine(attachment.filename).replace("\"", "'")
                    sb.append("Content-Type: $mime; name=\"$safeName\"\r\n")
                    sb.append("Content-Transfer-Encoding: base64\r\n")
                    sb.append("Content-Disposition: attachment; filename=\"$safeName\"\r\n")
                    sb.append("\r\n")
                    val encoded = Base64.encodeToString(attachment.bytes, Base64.NO_WRAP)
                    var offset = 0
                    while (offset < encoded.length) {
                        val end = minOf(offset + 76, encoded.length)
                        sb.append(encoded, offset, end).append("\r\n")
                        offset = end
                    }
                }
                sb.append("--$boundary--\r\n")
            }
            return sb.toString().toByteArray(Charsets.UTF_8)
        }

        data class MimeAttachmentPart(
            val filename: String,
            val mimeType: String,
            val bytes: ByteArray,
        )
    }
}
