package mail.shipbox.app.util

/**
 * List-preview text for a message row: the first meaningful lines of the body,
 * trimmed down before reaching the UI.
 *
 * The naive approach ("first N lines of the body") backfires on two very common
 * message shapes:
 *
 *  - Forwarded mail: the entire quoted chain follows the new note, so the preview
 *    buries it under a wall of `From:`/`Subject:`/`To:`/`Date:` lines.
 *  - Replies: the preview shows the quoted parent (`On … wrote:`, `> …`) instead
 *    of the reply the user actually wants to read.
 *
 * This keeps only the user-authored content: it stops at the first quote /
 * forward / signature boundary marker, drops header lines that only carry
 * origin / date values, drops quoted lines, normalizes whitespace, and strips
 * residual HTML / entities. The full body is never altered — this is display-only.
 */
object SnippetPreview {

    private const val DEFAULT_CHARS = 160

    /**
     * Cap analyzed input. No preview needs more than a few kilobytes of body, but messages
     * can carry megabytes, and the line split and every stripping regex run over the scanned text.
     */
    private const val MAX_SCAN_CHARS = 12_000

    /** Header names we strip or stop at (English + Portuguese). */
    private const val HEADER_NAMES =
        "From|To|Cc|Bcc|Date|Sent|Subject|Reply-To|In-Reply-To|References|Message-ID" +
            "|De|Para|Data|Assunto|Enviado|Enviada(?:\\s+em)?|Cco|Responder[- ]A"

    /**
     * This is anchored to the line start. Group 1 is the label as written, so the is*Header checks
     * compare it ignoring case.
     */
    private val HEADER_LINE =
        Regex("""^\s*($HEADER_NAMES)\s*:""", RegexOption.IGNORE_CASE)

    /** Finds header boundaries inside a single (mangled) line, for splitting. */
    private val HEADER_SPLIT =
        Regex("""(?=\b(?:$HEADER_NAMES)\s*:)""", RegexOption.IGNORE_CASE)

    /** Lines that open a forwarded / quoted section — everything after is quote. */
    private val SEPARATOR = Regex(
        """(?ix)^(?:
            -{2,}\s*(?:forwarded\s+message|original\s+message|mensagem\s+encaminhada|mensagem\s+original|mensagem\s+reenviada)\s*-*
            |begin\s+forwarded\s+message:?
            |in[ií]cio\s+da\s+mensagem\s+encaminhada:?
            |-{3}\s*encaminhada\s*-{3}
            |_{8,}
            |-{8,}
            |--
        )$"""
    )

    /** "On <date>, X wrote:" / "Em … escreveu:" lead-ins that precede a quote. */
    private val REPLY_WROTE = Regex(
        """(?ix)^(?:
            on\s+.+\s+wrote:?
            |em\s+.+\s+escreveu:?
            |le\s+.+\s+a\s+[eé]crit\s*:?
        )\s*$"""
    )

    /** Leading "Fwd:" / "Re:" / "Enc:" prefixes that pollute a prefacing preview line. */
    private val LEADING_FW_RE = Regex("""^(?:(?:re|fw|fwd|enc|encaminhado)\s*:\s*)+""", RegexOption.IGNORE_CASE)

    /** Mail-part / MIME scaffolding that leaks into previews when a part is chosen oddly. */
    private val MIME_NOISE = Regex(
        """(?ix)^(?:
            content-(?:type|transfer-encoding|disposition|id)\s*:
            |--[A-Za-z0-9'()+_,.:=?-]+--?
            |cid:[^\s]+
            |\[image:[^\]]*\]
            |!\[.*]\([^)]*\)
        )"""
    )

    private val ENTITY = Regex("""&(?:nbsp|#160|#x0*A0|#x0*a0);?""", RegexOption.IGNORE_CASE)

    /** Whole value is a bare e-mail address (header value). */
    private val EMAILISH = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")

    /**
     * Body-first: takes the leading lines of [bodyText] that read like the start of the note.
     * [bodyHtml] is used only when [bodyText] is blank or cleans to nothing / garbage.
     *
     * Server [storedSnippet] is a last resort, tried only after the parsed bodies.
     */
    fun of(
        bodyText: String?,
        storedSnippet: String? = null,
        subject: String? = null,
        maxChars: Int = DEFAULT_CHARS,
        bodyHtml: String? = null,
    ): String {
        // Order matters: parsed plain text → derived HTML → server snippet.
        val sources: List<String> = buildList {
            if (!bodyText.isNullOrBlank()) add(bodyText)
            if (!bodyHtml.isNullOrBlank()) add(stripTagsForPreview(bodyHtml))
            if (!storedSnippet.isNullOrBlank()) add(storedSnippet)
        }
        var fallback = ""
        for (src in sources) {
            val out = clean(src.take(MAX_SCAN_CHARS), subject, maxChars)
            if (out.isEmpty()) continue
            // The first result that is not garbage wins, and later sources are never cleaned.
            if (!looksLikeGarbagePreview(out)) return out
            // Keep a non-empty candidate so we never show blank if every body attempt looks odd.
            if (fallback.isEmpty()) fallback = out
        }
        // This is empty only when every source is null, blank, or cleans to nothing.
        return fallback
    }

    /**
     * Script and style blocks go along with their contents. A generic tag strip alone would leave
     * their code behind as text.
     */
    private fun stripTagsForPreview(html: String): String =
        html.replace(Regex("(?is)<script.*?>.*?</script>"), " ")
            .replace(Regex("(?is)<style.*?>.*?</style>"), " ")
            .replace(Regex("(?is)<br\\s*/?>"), "\n")
            .replace(Regex("(?is)</p>"), "\n")
            .replace(Regex("(?is)</div>"), "\n")
            .replace(Regex("(?is)<[^>]+>"), " ")

    /** Heuristic: mojibake / binary-ish leftovers that should not be shown as a preview. */
    private fun looksLikeGarbagePreview(s: String): Boolean {
        val probe = s.take(160)
        if (probe.isEmpty()) return true
        val letters = probe.count { it.isLetter() }
        val symbols = probe.count { it in "?[]{}<>|~`^" || it == '\uFFFD' }
        // Lots of symbol noise and almost no alphabetic content → decode artifact line.
        if (letters < 6 && symbols >= 3 && symbols >= letters) return true
        // Replacement-character heavy.
        if (probe.count { it == '\uFFFD' } >= 2) return true
        // QP tokens that leaked through as literal text.
        if (Regex("""=[0-9A-Fa-f]{2}""").findAll(probe).count() >= 3) return true
        // Latin-1 / UTF-8 mis-decodes.
        if (Regex("""Ã.""").findAll(probe).count() >= 2) return true
        return false
    }

    private fun clean(source: String, subject: String?, maxChars: Int): String {
        // HTML can reach here when callers pass html straight in, or snippet was html-derived.
        val stripped = decodeEntities(stripResidualHtml(source))
            // NBSP/NNBSP often arrive as U+FFFD or unusual spaces after broken mis-decodes.
            .replace('\u00A0', ' ')
            .replace('\uFFFD', ' ')
        // Unicode wide, zero-width and BOM spaces become plain spaces. Collapse later merges the
        // runs.
        val raw = stripped.replace(Regex("[\\u2000-\\u200B\\u202F\\u205F\\u3000\\uFEFF]"), " ")
            .replace("\r\n", "\n").replace('\r', '\n')

        val kept = StringBuilder()
        for (rawLine in raw.lineSequence()) {
            // This is checked before appending, so kept can overrun maxChars by one line. The
            // final take trims it.
            if (kept.length >= maxChars) break
            for (line in explode(rawLine.trim())) {
                if (kept.length >= maxChars) break

                // Hard boundaries: never keep quoted / forwarded / signature content.
                if (kept.isNotEmpty() &&
                    (SEPARATOR.matches(line) || REPLY_WROTE.matches(line))
                ) {
                    // Cuts only once some note text is kept. A separator or "wrote:" line at the
                    // very top is skipped by usableLine instead, so a forward with no note of its
                    // own still previews the quoted message.
                    return collapse(kept.toString()).take(maxChars)
                }

                val take = usableLine(line, subject, prefacing = kept.isEmpty())
                if (take != null) {
                    // Kept lines are joined with single spaces, so the preview is always one line.
                    if (kept.isNotEmpty()) kept.append(' ')
                    kept.append(take)
                }
            }
        }
        return collapse(kept.toString()).take(maxChars)
    }

    /**
     * @param prefacing `true` while no body text has been kept yet. Leading `Fwd:`/`Re:` tags
     *   are then stripped from the line, and a line that is only such tags is dropped.
     */
    private fun usableLine(line: String, subject: String?, prefacing: Boolean): String? {
        if (line.isEmpty()) return null
        if (SEPARATOR.matches(line)) return null
        if (REPLY_WROTE.matches(line)) return null
        if (line.startsWith(">")) return null // quoted original
        if (MIME_NOISE.containsMatchIn(line)) return null

        val match = HEADER_LINE.find(line)
        if (match != null) {
            val name = match.groupValues[1]
            // The value starts right after the colon that ends the match.
            val value = line.substring(match.range.last + 1).trim()

            // A `Subject:` line carrying real text is body — keep only its content (drop the tag).
            if (isSubjectHeader(name)) {
                // With subject "Re: Lunch", the line "Subject: Fwd: Lunch plans moved" yields
                // "plans moved". Tags go first, then the repeated subject.
                val content = contentAfterSubject(line, subject)
                if (content.isEmpty() || looksLikeHeaderValue(content)) return null
                return stripLeadingFw(content)
            }

            // Header lines that only carry addresses / names or a date are dropped.
            if (isOriginHeader(name) && looksLikeOriginValue(value)) return null
            // "Date: 21.07.2026 10:15" is dropped. "Sent: tomorrow, probably" has no digits or
            // month label, so it stays.
            if (isDateHeader(name) && looksLikeDateValue(value)) return null

            // Skip header-name-only glue (e.g. "To:" with no usable content after it).
            if (value.isEmpty()) return null
            // A header whose value is neither origin nor date, such as "To: everyone on the team",
            // stays in the preview with its label.
            return if (prefacing) stripLeadingFw(line) else line
        }

        // Once text is kept, a leading "Re:" is treated as body and left alone.
        if (!prefacing) return line
        val stripped = stripLeadingFw(line)
        // A line made only of "Re:"/"Fwd:" tags strips to empty and is dropped.
        return stripped.ifEmpty { null }
    }

    /**
     * Split one physical line into several header chunks when the renderer/server collapsed
     * multiple `From:` / `To:` / `Subject:` / `Date:` lines and the note body onto a single
     * visual line.
     */
    private fun explode(line: String): List<String> {
        if (line.isEmpty()) return listOf(line)
        // Only lines that begin with a header label are split, so a sentence that merely contains
        // "to:" later on stays whole.
        if (!HEADER_LINE.containsMatchIn(line)) return listOf(line)
        // The zero-width lookahead split keeps each label with its value: "From: Ana To: Bo
        // Subject: Hi" becomes "From: Ana", "To: Bo", "Subject: Hi".
        val parts = HEADER_SPLIT.split(line)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        return if (parts.size < 2) listOf(line) else parts
    }

    private fun isSubjectHeader(name: String) = name.equals("Subject", true) || name.equals("Assunto", true)

    private fun isOriginHeader(name: String): Boolean =
        name.equals("From", true) || name.equals("De", true) ||
            name.equals("To", true) || name.equals("Para", true) ||
            name.equals("Cc", true) || name.equals("Cco", true) ||
            name.equals("Bcc", true) || name.equals("Reply-To", true) ||
            name.equals("Responder-A", true) || name.equals("Responder A", true)

    private fun isDateHeader(name: String): Boolean =
        name.equals("Date", true) || name.equals("Data", true) ||
            name.equals("Sent", true) || name.equals("Enviado", true) ||
            name.equals("Enviada", true) || name.startsWith("Enviada", true)

    /**
     * Strip a header label and return only the trimmed tail (may be empty when body starts below),
     * without `Fwd:`/`Re:` tags and without a leading repeat of [subject].
     */
    private fun contentAfterSubject(line: String, subject: String?): String {
        val match = HEADER_LINE.find(line) ?: return line
        var content = line.substring(match.range.last + 1).trim()
        content = stripLeadingFw(content)
        val subj = stripLeadingFw(subject ?: "")
        // The subject is removed only as a case-insensitive prefix, and only when it is nonblank
        // after its own tags are stripped.
        if (subj.isNotEmpty() && content.startsWith(subj, ignoreCase = true)) {
            content = content.substring(subj.length).trim()
        }
        return stripLeadingFw(content)
    }

    private fun stripLeadingFw(s: String): String = LEADING_FW_RE.replace(s.trim(), "").trim()

    private fun looksLikeHeaderValue(s: String): Boolean {
        if (s.length > 80) return looksLikeDateValue(s) && s.length <= 80
        if (s.contains('@') || EMAILISH.containsMatchIn(s)) return true
        return looksLikeDateValue(s)
    }

    private fun looksLikeOriginValue(s: String): Boolean {
        // "Name <a@b>" / "A, B <c@d>" shapes from real headers.
        if (s.contains('@') || (s.contains('<') && s.contains('>'))) return true
        // Short name-list (up to 5 whitespace-separated tokens) → probably recipients, not a phrase.
        val parts = s.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        // More than five tokens reads as a sentence, not a name list.
        if (parts.isEmpty() || parts.size > 5) return false
        val nameish = parts.count { it.first().isUpperCase() || it.first() == '"' }
        // At least half the tokens must start uppercase or with a quote. "Ana Silva" is dropped as
        // a recipient list, while "see you at noon" survives.
        return nameish * 2 >= parts.size
    }

    private fun looksLikeDateValue(s: String): Boolean =
        // numeric 07/21/2026, 21.07.2026
        (Regex("""\d{1,2}[./\-]\d{1,2}[./\-]\d{2,4}""").containsMatchIn(s)) ||
            // clock time
            (Regex("""\d{1,2}:\d{2}""").containsMatchIn(s)) ||
            // common month labels
            (Regex("""(?i)\b(?:jan|fev|mar|abr|mai|jun|jul|ago|set|out|nov|dez|jan|feb|apr|may|jun|jul|aug|sep|oct|nov|dec)\b""")
                .containsMatchIn(s) && Regex("""\d""").containsMatchIn(s))

    /** Safety net: snippet/html fallbacks hand us markup — never let tags reach the UI. */
    private fun stripResidualHtml(raw: String): String {
        // Text without '<' skips all three regex passes.
        if ('<' !in raw) return raw
        return raw
            .replace(Regex("""(?is)<br\s*/?>"""), "\n")
            .replace(Regex("""(?is)</p>"""), "\n")
            .replace(Regex("""(?is)<[^>]+>"""), " ")
    }

    /** Decode the entities servers/snippets commonly leave behind. */
    fun decodeEntities(raw: String): String {
        if ('&' !in raw) return raw
        return raw
            .replace(ENTITY, " ")
            .replace(Regex("""&lt;""", RegexOption.IGNORE_CASE), "<")
            .replace(Regex("""&gt;""", RegexOption.IGNORE_CASE), ">")
            .replace(Regex("""&quot;""", RegexOption.IGNORE_CASE), "\"")
            .replace(Regex("""&apos;|&#39;""", RegexOption.IGNORE_CASE), "'")
            .replace(Regex("""&#x([0-9A-Fa-f]+);""")) { it.groupValues[1].toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let { cp -> String(Character.toChars(cp)) } ?: it.value }
            .replace(Regex("""&#([0-9]+);""")) { it.groupValues[1].toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { cp -> String(Character.toChars(cp)) } ?: it.value }
            // "&amp;" goes last, so an escaped entity such as "&amp;lt;" stays the literal "&lt;".
            .replace(Regex("""&amp;""", RegexOption.IGNORE_CASE), "&")
    }

    /**
     * Only spaces and tabs are merged. Newlines cannot reach here because kept lines are joined
     * with spaces.
     */
    private fun collapse(s: String): String = s.replace(Regex("""[ \t]+"""), " ").trim()
}
