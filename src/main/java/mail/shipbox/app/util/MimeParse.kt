/*
 * Turns a raw RFC 822 message into a Parsed record of decoded headers, one chosen plain-text body,
 * optional HTML, attachments and a snippet, and separately pulls failed recipients out of
 * delivery-status reports. parse builds a Mime4j tree with buildMessage, then walkEntity
 * recursively visits every entity and appends text/plain and text/html candidates to a texts list
 * and files to an attachments list, both owned by the caller for the walk. pickBest chooses one
 * part per type, and the chosen text then passes readability checks, HTML stripping and character
 * cleanup. Decoding layers charset fallback, quoted-printable repair and Latin-1 mojibake repair,
 * keeping each result only when a readability check or score says it improved.
 */
package mail.shipbox.app.util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import org.apache.james.mime4j.codec.DecodeMonitor
import org.apache.james.mime4j.codec.DecoderUtil
import org.apache.james.mime4j.dom.BinaryBody
import org.apache.james.mime4j.dom.Entity
import org.apache.james.mime4j.dom.Message
import org.apache.james.mime4j.dom.Multipart
import org.apache.james.mime4j.dom.TextBody
import org.apache.james.mime4j.message.DefaultMessageBuilder
import org.apache.james.mime4j.message.DefaultMessageWriter
import org.apache.james.mime4j.stream.MimeConfig

/**
 * MIME parsing backed by the Apache Mime4j message builder (full MIME tree,
 * inner RFC 822 messages).
 *
 * Text selection: text/plain is preferred; the text of the HTML part is used
 * when the plain text is blank, or unreadable while the HTML text is readable.
 */
object MimeParse {

    /**
     * bytes is an array, so the generated equals and hashCode compare it by reference rather than
     * content. contentId is the trimmed Content-ID header body, with any angle brackets kept, and
     * isInline is true only for an inline disposition, matched ignoring case.
     */
    data class ParsedAttachment(
        val filename: String,
        val mimeType: String,
        val bytes: ByteArray,
        val contentId: String? = null,
        val isInline: Boolean = false,
    )

    /**
     * to and cc hold one decoded entry per comma-separated piece; messageId, inReplyTo and
     * references are the trimmed header bodies with no encoded-word decoding, while replyTo is
     * decoded.
     */
    data class Parsed(
        val from: String,
        val to: List<String>,
        val cc: List<String>,
        val subject: String,
        val messageId: String?,
        val inReplyTo: String?,
        val references: String?,
        val replyTo: String?,
        val bodyText: String,
        val bodyHtml: String?,
        val attachments: List<ParsedAttachment>,
        val snippet: String,
        /** True when the body text was unreadable and has been cleared. */
        val bodyTextUnreadable: Boolean = false,
    )

    /**
     * Decode RFC 2047 encoded-words lenient; never throw.
     */
    fun decodeHeader(raw: String?): String {
        /**
         * Null, empty and whitespace-only input all yield the empty string.
         */
        if (raw.isNullOrBlank()) return ""
        return try {
            DecoderUtil.decodeEncodedWords(raw.trim(), DecodeMonitor.SILENT).trim()
        } catch (_: Exception) {
            // If decoding throws, the trimmed input is returned undecoded.
            raw.trim()
        }
    }

    fun parse(raw: ByteArray): Parsed {
        // Any failure to build the tree gives emptyParsed, whose bodyTextUnreadable is true.
        val message = try {
            buildMessage(raw)
        } catch (_: Exception) {
            return emptyParsed()
        }

        val attachments = mutableListOf<ParsedAttachment>()
        val texts = mutableListOf<TextPart>()
        // Depth 0 is the top-level message; both lists are filled in document order, which
        // pickBest relies on to break ties.
        walkEntity(
            entity = message,
            depth = 0,
            insideRfc822 = false,
            texts = texts,
            attachments = attachments,
        )

        // pickBest skips blank parts, so an empty string here means no non-blank text/plain part
        // was found.
        var bodyText = pickBest(texts, "text/plain")?.text ?: ""
        var bodyHtml = pickBest(texts, "text/html")?.text

        // Prefer text/plain; fall back to the text of the HTML part when the
        // plain text is blank.
        if (bodyText.isBlank() && !bodyHtml.isNullOrBlank()) {
            // For example, an HTML-only mail "<p>Hi</p>" with no plain part ends up with bodyText
            // "Hi".
            bodyText = stripHtml(bodyHtml)
        }
        if (!bodyHtml.isNullOrBlank()) {
            // The stripped HTML is computed again here so that the readability comparison below
            // can run even when bodyText came from the plain part.
            val htmlAsText = stripHtml(bodyHtml)

            // The HTML text also wins when the plain text is unreadable while
            // the HTML text is readable.
            if (htmlAsText.isNotBlank() &&
                (bodyText.isBlank() ||
                    (!MimeTextiness.isReadable(bodyText) && MimeTextiness.isReadable(htmlAsText)))
            ) {
                bodyText = htmlAsText
            }
        }

        // Unreadable text is hidden rather than stored.
        val readable = MimeTextiness.isReadable(bodyText)
        if (!readable) {
            bodyText = ""
        }
        val bodyTextUnreadable = !readable
        // HTML is dropped only when all three checks fail: its stripped text is unreadable, it has
        // none of the looksLikeHtmlMarkup markers, and it holds no '<' at all. A single '<' keeps
        // it.
        if (bodyHtml != null &&
            !MimeTextiness.isReadable(stripHtml(bodyHtml)) &&
            !looksLikeHtmlMarkup(bodyHtml) &&
            !bodyHtml.contains('<')
        ) {
            bodyHtml = null   // neither readable nor markup; drop it
        }
        // Clean up replacement characters left over from partial decode repair.
        bodyText = sanitizeForSnippetSource(bodyText)

        val subject = decodeHeader(message.getHeader().getField("Subject")?.body)
        val from = decodeHeader(message.getHeader().getField("From")?.body)

        // The snippet is empty when the body was unreadable and no HTML remains; otherwise it
        // comes from SnippetPreview.of, and its result is blanked again if it is not readable.
        return Parsed(
            from = from,
            to = splitAddrs(message.getHeader().getField("To")?.body).map { decodeHeader(it) },
            cc = splitAddrs(message.getHeader().getField("Cc")?.body).map { decodeHeader(it) },
            subject = subject,
            messageId = message.getHeader().getField("Message-ID")?.body?.trim(),
            inReplyTo = message.getHeader().getField("In-Reply-To")?.body?.trim(),
            references = message.getHeader().getField("References")?.body?.trim(),
            replyTo = message.getHeader().getField("Reply-To")?.body?.let { decodeHeader(it) },
            bodyText = bodyText,
            bodyHtml = bodyHtml,
            attachments = attachments,
            snippet = (if (!readable && bodyText.isBlank() && bodyHtml == null) "" else
                SnippetPreview.of(bodyText, subject = subject, bodyHtml = bodyHtml))
                    .let { if (MimeTextiness.isReadable(it)) it else "" },
            bodyTextUnreadable = bodyTextUnreadable,
        )
    }

    /**
     * Used when the message cannot be built at all; it carries the same unreadable flag as a
     * message whose body was cleared.
     */
    private fun emptyParsed() = Parsed(
        from = "", to = emptyList(), cc = emptyList(), subject = "",
        messageId = null, inReplyTo = null, references = null, replyTo = null,
        bodyText = "", bodyHtml = null, attachments = emptyList(),
        snippet = "", bodyTextUnreadable = true,
    )

    /**
     * mediaType has its parameters cut at ';'; depth and insideRfc822 only feed pickBest's
     * ranking.
     */
    private data class TextPart(
        val mediaType: String,
        val text: String,
        val depth: Int,
        val insideRfc822: Boolean,
    )

    /**
     * Shared by the top-level parse, re-parsing of nested message/rfc822 bytes and
     * parseFailureReport, so all of them use the same limits.
     */
    private fun buildMessage(raw: ByteArray): Message {
        // Full parse with line, header and content limits lifted.
        val config = MimeConfig.Builder()
            .setMaxLineLen(-1)
            .setMaxHeaderLen(-1)
            .setMaxHeaderCount(-1)
            .setMaxContentLen(-1L)
            .build()
        val builder = DefaultMessageBuilder().apply {
            setMimeEntityConfig(config)
        }
        return builder.parseMessage(ByteArrayInputStream(raw))
    }

    /**
     * Each multipart child or nested message adds one to depth. Once insideRfc822 is set it is
     * passed unchanged to every descendant, so everything under a forwarded message stays marked.
     */
    private fun walkEntity(
        entity: Entity,
        depth: Int,
        insideRfc822: Boolean,
        texts: MutableList<TextPart>,
        attachments: MutableList<ParsedAttachment>,
    ) {
        val body = entity.body
        // A missing or blank MIME type is treated as text/plain.
        val mediaType = entity.mimeType?.lowercase().orEmpty().ifBlank { "text/plain" }

        // A named text part sent as a file is an attachment (the viewer shows text ones), not body
        // text: only inline text is read as the body.
        if (mediaType.startsWith("text/") && (entity.filename ?: parameterFilename(entity)) != null &&
            entity.dispositionType.equals("attachment", ignoreCase = true)
        ) {
            // This needs both a name (filename or Content-Type name) and an attachment
            // disposition, so a named inline text part still goes on to the body path below.
            collectAttachment(entity, mediaType, readEntityBytes(entity), attachments)
            return
        }

        when (body) {
            is Multipart -> {
                for (child in body.bodyParts) {
                    // Children inherit the current insideRfc822 flag and do not set it themselves.
                    walkEntity(child, depth + 1, insideRfc822, texts, attachments)
                }
            }
            is Message -> {
                // message/rfc822 nested part.
                walkEntity(body, depth + 1, true, texts, attachments)
            }
            is TextBody -> {
                // Decoded text, with a raw-byte fallback when it is unreadable.
                val text = decodeTextPart(entity, body)
                // Only plain and HTML parts become candidates. Another text subtype, such as
                // text/calendar, goes to shouldCollectAttachment, which drops it when it is
                // unnamed.
                if (mediaType.startsWith("text/plain") || mediaType.startsWith("text/html")) {
                    texts.add(
                        TextPart(
                            mediaType = mediaType.substringBefore(';').trim(),
                            text = text,
                            depth = depth,
                            insideRfc822 = insideRfc822,
                        ),
                    )
                } else if (shouldCollectAttachment(entity, mediaType)) {
                    collectAttachment(entity, mediaType, readEntityBytes(entity), attachments)
                }
            }
            is BinaryBody -> {
                // The bytes are read once and reused for either the text or the attachment branch.
                val bytes = readAll(body)
                if (mediaType.startsWith("text/")) {
                    val charset = charsetOf(entity)
                    // An undeclared charset decodes as UTF-8, and stringFromBytes may still pick a
                    // legacy charset.
                    val rawText = stringFromBytes(bytes, charset ?: "UTF-8")
                    // Repair mojibake only in usable text; unreadable text is dropped.
                    val fixed = if (MimeTextiness.isReadable(rawText) || looksLikeHtmlMarkup(rawText)) {
                        maybeRepairUtf8Mojibake(rawText)
                    } else {
                        ""
                    }
                    // The part is added even when the text was dropped to empty; pickBest filters
                    // out blank text, so it can never win.
                    texts.add(
                        TextPart(
                            mediaType = mediaType.substringBefore(';').trim(),
                            text = fixed,
                            depth = depth,
                            insideRfc822 = insideRfc822,
                        ),
                    )
                } else if (shouldCollectAttachment(entity, mediaType)) {
                    collectAttachment(entity, mediaType, bytes, attachments)
                }
            }
            else -> {
                if (mediaType == "message/rfc822") {
                    try {
                        // The nested message is parsed again from its bytes, and any exception
                        // from a truncated copy is swallowed.
                        val nested = buildMessage(readEntityBytes(entity))
                        walkEntity(nested, depth + 1, true, texts, attachments)
                    } catch (_: Exception) {
                        // nested message may be truncated / corrupt; skip
                    }
                    // Returning here keeps a nested message from also being collected as an
                    // attachment in this branch.
                    return
                }
                if (shouldCollectAttachment(entity, mediaType)) {
                    collectAttachment(entity, mediaType, readEntityBytes(entity), attachments)
                }
            }
        }
    }

    /**
     * After the two guards, any non-text type returns true through the last clause. Text is
     * collected only if it is named and also has a filename or a disposition. For example, a text
     * part named only by a Content-Type name parameter, with no disposition, returns false.
     */
    private fun shouldCollectAttachment(entity: Entity, mediaType: String): Boolean {
        // Skip unnamed text (covered via texts) and containers; a named text file is an attachment.
        if (mediaType.startsWith("text/") && (entity.filename ?: parameterFilename(entity)) == null) return false
        if (mediaType.startsWith("multipart/")) return false
        val disposition = entity.dispositionType?.lowercase().orEmpty()
        return entity.filename != null ||
            disposition == "attachment" ||
            disposition == "inline" ||
            mediaType == "message/rfc822" ||
            !mediaType.startsWith("text/")
    }

    private fun collectAttachment(
        entity: Entity,
        mediaType: String,
        bytes: ByteArray,
        out: MutableList<ParsedAttachment>,
    ) {
        // Empty parts are skipped. A part with no filename and no name parameter is dropped by the
        // elvis return unless it is message/rfc822, which gets the fixed name. An unnamed inline
        // image with only a Content-ID is therefore dropped.
        if (bytes.isEmpty()) return
        val filename = entity.filename
            ?: parameterFilename(entity)
            ?: if (mediaType == "message/rfc822") "forwarded.eml" else return
        val contentId = entity.header?.getField("Content-ID")?.body?.trim()
        val inline = entity.dispositionType.equals("inline", ignoreCase = true)
        out.add(
            ParsedAttachment(
                filename = filename,
                mimeType = mediaType.ifBlank { "application/octet-stream" },
                bytes = bytes,
                contentId = contentId,
                isInline = inline,
            ),
        )
    }

    /** Fallback filename taken from the Content-Type header. */
    private fun parameterFilename(entity: Entity): String? {
        // The pattern matches "name=" anywhere in the Content-Type body, quoted or bare. For
        // example, `application/pdf; name="a b.pdf"` gives "a b.pdf", and `name=x.pdf;
        // charset=...` gives "x.pdf". An empty quoted name returns "" rather than null.
        val typ = entity.header?.getField("Content-Type")?.body ?: return null
        val match = Regex("name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", RegexOption.IGNORE_CASE).find(typ) ?: return null
        return match.groupValues[1].ifBlank { match.groupValues[2] }.trim()
    }

    private fun pickBest(texts: List<TextPart>, want: String): TextPart? {
        val key = want.lowercase()
        // A type matches exactly or with a "+" suffix, so "text/html+x" counts as text/html.
        val candidates = texts.filter { it.mediaType == key || it.mediaType.startsWith("$key+") }
            .filter { it.text.isNotBlank() }
        if (candidates.isEmpty()) return null
        // Prefer parts outside nested messages, then shallowest depth.
        return candidates.minBy { part -> if (part.insideRfc822) 1000 + part.depth else part.depth }
    }

    private fun readTextDecoded(body: TextBody): String {
        return try {
            // The reader decodes with the part's charset; any failure returns "", which sends
            // decodeTextPart down its raw-byte path.
            body.reader.use { reader -> reader.readText() }
        } catch (_: Exception) {
            ""
        }
    }

    private fun readAll(body: BinaryBody): ByteArray {
        // use closes the stream even if reading throws.
        body.inputStream.use { return it.readBytes() }
    }

    private fun readEntityBytes(entity: Entity): ByteArray {
        val body = entity.body
        return when (body) {
            is BinaryBody -> readAll(body)
            is TextBody -> {
                // Raw body bytes via writeTo when available; decoded text otherwise.
                return try {
                    val sink = ByteArrayOutputStream()
                    // The first public one-argument writeTo found is invoked with the sink. If its
                    // parameter type does not accept the stream, invoke throws and the catch falls
                    // back to the decoded text encoded as UTF-8.
                    val writeTo = body.javaClass.methods
                        .firstOrNull { it.name == "writeTo" && it.parameterCount == 1 }
                    if (writeTo != null) {
                        writeTo.invoke(body, sink)
                        sink.toByteArray()
                    } else {
                        readTextDecoded(body).toByteArray(Charsets.UTF_8)
                    }
                } catch (_: Exception) {
                    readTextDecoded(body).toByteArray(Charsets.UTF_8)
                }
            }
            // A parsed message/rfc822 part is written back out as its bytes.
            is Message -> ByteArrayOutputStream().also { DefaultMessageWriter().writeMessage(body, it) }.toByteArray()
            else -> ByteArray(0)
        }
    }

    /** Decode a TextBody part; falls back to the raw bytes in the declared charset when unreadable. */
    private fun decodeTextPart(entity: Entity, body: TextBody): String {
        // Charset priority is the body's own charset, then the entity's non-blank charset, then
        // UTF-8.
        val declared = body.mimeCharset ?: charsetOf(entity) ?: "UTF-8"

        val decoded = readTextDecoded(body)

        // Decoded output is unreadable: re-decode from the raw bytes instead of
        // another pass on the already-broken string.
        if (MimeTextiness.isReadable(decoded) || looksLikeHtmlMarkup(decoded)) {
            // Quoted-printable repair runs first because it produces UTF-8 text, and the mojibake
            // check then works on that result.
            return maybeRepairUtf8Mojibake(maybeRepairUndecodedQp(decoded))
        }
        // The raw-byte path decodes the part's bytes with the declared charset, and
        // stringFromBytes may swap in a legacy charset if the result is mostly replacement
        // characters.
        val rawBytes = readEntityBytes(entity)
        if (rawBytes.isEmpty()) return ""
        val bytesDecoded = stringFromBytes(rawBytes, declared)
        val bytesFixed = maybeRepairUndecodedQp(bytesDecoded).let {
            maybeRepairUtf8Mojibake(it)
        }
        return if (MimeTextiness.isReadable(bytesFixed) || looksLikeHtmlMarkup(bytesFixed)) {
            bytesFixed
        } else {
            // Both paths are unreadable: blank text instead of junk.
            ""
        }
    }

    private fun charsetOf(entity: Entity): String? {
        // A blank charset parameter counts as absent.
        return entity.charset?.takeIf { it.isNotBlank() }
    }

    /**
     * The declared charset is tried first. Only if the result looks like replacement salad is each
     * other fallback tried, and a candidate replaces the current best when it is not salad and
     * scores at least as high, so later fallbacks win ties. For example, Latin-1 bytes for "café"
     * decoded as UTF-8 give a replacement character, and windows-1252 then yields "café" with a
     * higher score.
     */
    private fun stringFromBytes(bytes: ByteArray, charsetName: String): String {
        if (bytes.isEmpty()) return ""
        val name = charsetName.ifBlank { "UTF-8" }
        var best = runCatching { String(bytes, charset(name)) }
            .getOrElse { String(bytes, Charsets.UTF_8) }
        if (!looksLikeReplacementSalad(best)) return best
        // Try plausible legacy charsets instead of failing on charset lies.
        for (fallback in listOf("windows-1252", "ISO-8859-1", "UTF-8")) {
            if (fallback.equals(name, ignoreCase = true)) continue
            val candidate = runCatching { String(bytes, Charset.forName(fallback)) }.getOrNull() ?: continue
            if (!looksLikeReplacementSalad(candidate) &&
                readabilityScore(candidate) >= readabilityScore(best)
            ) {
                best = candidate
            }
        }
        return best
    }

    /**
     * Unknown or illegal charset names map to UTF-8 instead of throwing.
     */
    private fun charset(name: String): Charset = try {
        Charset.forName(name)
    } catch (_: Exception) {
        Charsets.UTF_8
    }

    /** True when the decoded text is full of replacement or NUL characters. */
    private fun looksLikeReplacementSalad(text: String): Boolean {
        if (text.isEmpty()) return false
        // Only the first 800 characters are inspected. For example, 17 bad characters in an
        // 800-character sample gives 0.02125, which exceeds 0.02 and counts as salad, while 16
        // gives exactly 0.02 and does not.
        val sample = text.take(800)
        var bad = 0
        var letters = 0
        for (c in sample) {
            when {
                c == '\uFFFD' || c == '\u0000' -> bad++
                c.isLetter() -> letters++
            }
        }
        // A single stray replacement character is tolerated; many are not.
        if (bad >= 2 && bad.toDouble() / sample.length > 0.02) return true
        if (bad >= 1 && letters < 3) return true
        return false
    }

    private fun maybeRepairUtf8Mojibake(text: String): String {
        // UTF-8 bytes that were misread as Latin-1.
        if (text.isEmpty()) return text
        // Repair is attempted only when one of the two typical Latin-1 readings of a UTF-8 lead
        // byte appears.
        if (!text.contains("Ã") && !text.contains("Â")) return text
        return try {
            val latin = text.toByteArray(Charsets.ISO_8859_1)
            val repaired = String(latin, Charsets.UTF_8)
            // The repair is kept only if it adds no replacement characters and scores strictly
            // higher. For example, "cafÃ©" scores 4 letters × 2 − 1 junk pair × 4 = 4, and the
            // repaired "café" scores 8, so the repair wins.
            if (!repaired.contains('\uFFFD') &&
                readabilityScore(repaired) > readabilityScore(text)
            ) {
                repaired
            } else {
                text
            }
        } catch (_: Exception) {
            text
        }
    }

    /**
     * Decodes quoted-printable text that was left undecoded, when the
     * result is readable.
     */
    private fun maybeRepairUndecodedQp(text: String): String {
        // Text that does not look quoted-printable is returned as is, and a decode that is not
        // readable is discarded.
        if (!looksLikeUndecodedQp(text)) return text
        return try {
            val repaired = decodeQuotedPrintable(text)
            if (MimeTextiness.isReadable(repaired)) repaired else text
        } catch (_: Exception) {
            text
        }
    }

    private fun looksLikeUndecodedQp(text: String): Boolean {
        val sample = text.take(2000)
        // Integer division sets the density threshold. A 2000-character sample needs at least 34
        // escapes (34 × 3 ≥ 100), while a 300-character sample needs 5 (5 × 3 ≥ 15), and at least
        // 3 are always required.
        val count = "=[0-9A-Fa-f]{2}".toRegex().findAll(sample).count()
        return count >= 3 && count * 3 >= sample.length / 20
    }

    private fun decodeQuotedPrintable(input: String): String {
        val out = ArrayList<Byte>()
        var i = 0
        // Soft line breaks are removed before scanning, so an escape split across a soft break
        // still decodes.
        val withoutSoftBreaks = input.replace("=\r\n", "").replace("=\n", "")
        while (i < withoutSoftBreaks.length) {
            val c = withoutSoftBreaks[i]
            if (c == '=' && i + 2 < withoutSoftBreaks.length) {
                val hex = withoutSoftBreaks.substring(i + 1, i + 3)
                val value = hex.toIntOrNull(16)
                // A non-hex pair after '=' leaves the '=' as a literal byte, and scanning
                // continues at the next character.
                if (value != null) {
                    out.add(value.toByte())
                    i += 3
                    continue
                }
            }
            // Every other character is taken as a single byte of its char code.
            out.add(c.code.toByte())
            i++
        }
        // The byte list is decoded as UTF-8, so "=C3=A9" becomes "é".
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun readabilityScore(text: String): Int {
        val sample = text.take(600)
        val letters = sample.count { it.isLetter() }
        val replacements = sample.count { it == '\uFFFD' }
        val junk = "[ÃÂ][\\u0080-\\u00BF]".toRegex().findAll(sample).count()
        // Within the first 600 characters, each letter adds 2, each replacement character
        // subtracts 8, and each Ã or Â followed by a U+0080–U+00BF character subtracts 4.
        return letters * 2 - replacements * 8 - junk * 4
    }

    /**
     * Cleans text before it is used as the snippet source and stored body:
     * replacement characters become spaces.
     */
    private fun sanitizeForSnippetSource(text: String): String {
        if (text.isEmpty()) return text
        // NUL is removed outright. Other C0 controls and DEL become spaces, while tab, line feed
        // and carriage return are kept.
        return text
            .replace("\u0000", "")
            .replace('\uFFFD', ' ')
            .replace("[\\u0001-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]".toRegex(), " ")
    }

    private fun looksLikeHtmlMarkup(text: String): Boolean {
        // Only the first 200 characters after leading whitespace are checked. A bare fragment like
        // "<p>hi</p>" returns false.
        val sample = text.trimStart().take(200).lowercase()
        return sample.startsWith("<!doctype") ||
            sample.startsWith("<html") ||
            sample.contains("<body") ||
            sample.contains("<div") ||
            sample.contains("<table")
    }

    private fun stripHtml(html: String): String {
        var out = html
        // Script and style blocks go first so their contents vanish, and line-ending tags become
        // newlines before the generic tag pass turns the remaining tags into spaces.
        out = out.replace("(?is)<script.*?>.*?</script>".toRegex(), " ")
        out = out.replace("(?is)<style.*?>.*?</style>".toRegex(), " ")
        out = out.replace("(?is)<br\\s*/?>".toRegex(), "\n")
        out = out.replace("(?is)</p>".toRegex(), "\n")
        out = out.replace("(?is)</div>".toRegex(), "\n")
        out = out.replace("(?is)</tr>".toRegex(), "\n")
        out = out.replace("(?is)</li>".toRegex(), "\n")
        out = out.replace("(?is)<!--.*?-->".toRegex(), "")
        out = out.replace("(?is)<[^>]+>".toRegex(), " ")
        // Entities are decoded after tags are removed, so "&lt;b&gt;" survives as literal text
        // instead of being stripped as a tag.
        out = SnippetPreview.decodeEntities(out)
        out = out.replace('\u00A0', ' ')
        out = out.replace("[ \t]+".toRegex(), " ")
        // For example, "<p>a</p><p>b</p>" becomes " a\n b\n", then "a\nb" after the spaces around
        // newlines are removed and the result is trimmed.
        out = out.replace(" *\n *".toRegex(), "\n")
        out = out.replace("\n{3,}".toRegex(), "\n\n")
        return out.trim()
    }

    private fun splitAddrs(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Empty pieces from ",," or a trailing comma are dropped, and the caller decodes each
        // piece separately.
        return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun tryRepairBase64Blob_QUARANTINED(text: String): String? {
        return null
    }

    /**
     * failedRecipients are lowercased and distinct, and diagnostic is at most 200 characters.
     */
    data class FailureReport(
        val originalMessageId: String,   // with angle brackets
        val failedRecipients: List<String>,
        val diagnostic: String?,
    )

    /**
     * Parse a multipart/report delivery-status message. Returns the failed
     * recipients and original Message-ID, or null if this is not a
     * delivery-status report or it lacks the Message-ID or failed recipients.
     */
    fun parseFailureReport(raw: ByteArray): FailureReport? {
        // Gate on the top-level Content-Type (multipart/report + report-type=
        // delivery-status).
        val msg = runCatching { buildMessage(raw) }.getOrNull() ?: return null
        /**
         * Content-Type must begin with multipart/report, and report-type may be quoted or bare.
         */
        val ct = msg.header.getField("Content-Type")?.body ?: ""
        if (!ct.startsWith("multipart/report", ignoreCase = true) ||
            !ct.contains(Regex("report-type\\s*=\\s*\"?delivery-status", RegexOption.IGNORE_CASE))
        ) {
            return null
        }
        /**
         * Only the direct children of the top-level multipart are searched, and the first
         * message/delivery-status part is used.
         */
        val parts = (msg.body as? Multipart)?.bodyParts ?: return null
        val deliveryPart = parts
            .firstOrNull { it.mimeType.equals("message/delivery-status", ignoreCase = true) }
            ?: return null
        /**
         * ISO-8859-1 maps every byte to one character, so this decode cannot fail. The text is
         * capped at 100,000 characters and CRLF is normalized so the blank-line split below works.
         */
        val body = String(readEntityBytes(deliveryPart), Charsets.ISO_8859_1)
            .take(100_000).replace("\r\n", "\n")
        if (body.isBlank()) return null
        /**
         * The Original-Message-ID line must hold one bracketed id alone on its line. Otherwise the
         * first Message-ID line in a direct message/rfc822 or text/rfc822-headers child is used,
         * with that type compared case-sensitively, and if neither is found there is no report.
         */
        val orig = Regex("(?im)^Original-Message-ID:\\s*(<[^<>\\s]+>)\\s*$")
            .find(body)?.groupValues?.get(1)
            ?: parts.firstNotNullOfOrNull { p ->
                if (p.mimeType !in listOf("message/rfc822", "text/rfc822-headers")) {
                    null
                } else {
                    Regex("(?im)^Message-ID:\\s*(<[^<>\\s]+>)\\s*$")
                        .find(String(readEntityBytes(p), Charsets.ISO_8859_1).take(100_000))
                        ?.groupValues?.get(1)
                }
            }
            ?: return null

        // Only recipients whose action is "failed".
        val failed = body.split(Regex("\n\\s*\n")).mapNotNull { per ->
            if (!per.contains(Regex("(?im)^Action:\\s*failed\\s*$"))) return@mapNotNull null
            // Fields are read per block split on blank lines. Only blocks with an "Action: failed"
            // line are considered, the address type must be rfc822, and the address ends at
            // whitespace or ';'.
            val final = Regex("(?im)^Final-Recipient:\\s*rfc822\\s*;\\s*([^\\s;]+)")
                .find(per)?.groupValues?.get(1)?.trim()?.lowercase()
            // The address must contain '@' and no whitespace, or the block contributes nothing.
            final?.takeIf { rcpt -> '@' in rcpt && rcpt.none { it.isWhitespace() } }
        }.distinct()
        /**
         * A report with a Message-ID but no failed recipient still returns null.
         */
        if (failed.isEmpty()) return null
        /**
         * The first Diagnostic-Code in the whole body is taken, not one per recipient.
         */
        val diag = Regex("(?im)^Diagnostic-Code:\\s*([^\\r\\n]+)")
            .find(body)?.groupValues?.get(1)?.trim()?.take(200)
        return FailureReport(orig, failed, diag)
    }
}
