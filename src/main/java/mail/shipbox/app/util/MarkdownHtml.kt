/*
 * Converts a small markdown subset to HTML and rewrites plain text into that markdown. toHtml
 * walks the text one line at a time. It buffers paragraph text and tracks the open list type, and
 * flushes both before emitting any block element. The inline helper handles escaping and span
 * formatting. looksLikeHtml gates both toHtml and canonicalizePersonalization, so input that
 * already starts like HTML passes through unchanged. looksLikeMarkdown and looksLikeRichHtml are
 * standalone probes for other callers.
 */
package mail.shipbox.app.util

object MarkdownHtml {
    /**
     * Output has no newlines between blocks, e.g. "# Hi\n- a\n- b\nmore" becomes
     * "<h1>Hi</h1><ul><li>a</li><li>b</li></ul><p>more</p>".
     */
    fun toHtml(markdown: String): String {
        val input = markdown.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (input.isEmpty()) return "<p></p>"
        if (looksLikeHtml(input)) return input
        val out = StringBuilder()
        val paragraph = StringBuilder()
        // Holds "ul" or "ol" while a list is open and null otherwise, so closeList knows which
        // closing tag to write.
        var listType: String? = null
        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                out.append("<p>").append(inline(paragraph.toString().trim())).append("</p>")
                paragraph.setLength(0)
            }
        }
        fun closeList() {
            if (listType != null) out.append("</").append(listType).append(">")
            listType = null
        }
        input.lines().forEach { raw ->
            val line = raw.trim()
            if (line.isBlank()) {
                flushParagraph(); closeList(); return@forEach
            }
            if (line.matches(Regex("""^(?:---+|\*\*\*+|___+)$"""))) {
                flushParagraph(); closeList(); out.append("<hr/>"); return@forEach
            }
            // Only one to three hashes count: "#### x" fails the whitespace requirement after the
            // third hash and falls through to paragraph text.
            val heading = Regex("""^(#{1,3})\s+(.+)$""").find(line)
            if (heading != null) {
                flushParagraph(); closeList()
                val level = heading.groupValues[1].length
                out.append("<h").append(level).append(">").append(inline(heading.groupValues[2]))
                    .append("</h").append(level).append(">")
                return@forEach
            }
            // Each quoted line becomes its own blockquote, so consecutive ">" lines are not
            // merged.
            val quote = Regex("""^>\s?(.*)$""").find(line)
            if (quote != null) {
                flushParagraph(); closeList()
                out.append("<blockquote><p>").append(inline(quote.groupValues[1])).append("</p></blockquote>")
                return@forEach
            }
            val bullet = Regex("""^[-*+]\s+(.+)$""").find(line)
            // Source numbering is dropped, so "3. x" still renders as an ol item numbered from the
            // list start.
            val ordered = Regex("""^\d+[.)]\s+(.+)$""").find(line)
            if (bullet != null || ordered != null) {
                flushParagraph()
                val tag = if (bullet != null) "ul" else "ol"
                // Switching between bullet and numbered items closes the current list and opens
                // the other kind.
                if (listType != tag) {
                    closeList(); out.append("<").append(tag).append(">"); listType = tag
                }
                out.append("<li>").append(inline((bullet ?: ordered)!!.groupValues[1])).append("</li>")
                return@forEach
            }
            // A plain line ends any open list and joins the buffered paragraph with a space, so
            // hard-wrapped lines merge into one paragraph.
            closeList()
            if (paragraph.isNotEmpty()) paragraph.append(' ')
            paragraph.append(line)
        }
        flushParagraph(); closeList()
        return out.toString().ifBlank { "<p></p>" }
    }

    fun looksLikeHtml(value: String): Boolean {
        // Only the first 240 characters are lowercased and inspected, and most markers must be at
        // the very start; "<html" is the one accepted anywhere in that window.
        val probe = value.trimStart().take(240).lowercase()
        return probe.startsWith("<!doctype") || probe.startsWith("<html") || probe.startsWith("<div") || probe.startsWith("<table") || probe.startsWith("<p>") || probe.startsWith("<p ") || probe.contains("<html")
    }

    /**
     * Converts plain text into markdown the composer editor can render as rich text.
     *
     * Promotes bullet characters and numbered items to markdown lists, and lifts a
     * leading title line and label lines into headings only when the result is still
     * not markdown.
     */
    fun canonicalizePersonalization(value: String): String {
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (normalized.isEmpty()) return normalized
        if (looksLikeHtml(normalized)) return normalized

        // Only trailing space is trimmed, keeping indentation that the regexes below allow before
        // a marker.
        val lines = normalized.lines().map { it.trimEnd() }.toMutableList()
        for (i in lines.indices) {
            // "• a", "+ a" and "* a" become "- a", and "2) b" becomes "2. b".
            lines[i] = lines[i]
                .replace(Regex("""^\s*[•+]\s+(.+)$"""), "- $1")
                .replace(Regex("""^\s*\*\s+(.+)$"""), "- $1")
                .replace(Regex("""^\s*(\d+)[.)]\s+(.+)$"""), "$1. $2")
        }
        val markdown = lines.joinToString("\n").trim()
        // Any converted bullet or numbered item makes this true, so text with a list never gets
        // headings inferred.
        if (looksLikeMarkdown(markdown) || Regex("""^\d+\.\s""", RegexOption.MULTILINE).containsMatchIn(markdown)) return markdown

        // Light heading inference when the text has no markdown yet.
        val firstContent = lines.indexOfFirst { it.isNotBlank() }
        // A title is promoted only when a later non-blank line exists, e.g. "Weekly update\nAll
        // good." gives "## Weekly update".
        if (firstContent >= 0 && lines.drop(firstContent + 1).any { it.isNotBlank() }) {
            val maybeTitle = lines[firstContent].trim()
            if (maybeTitle.length in 3..80 && !maybeTitle.endsWith(".") && !maybeTitle.endsWith("!") && !maybeTitle.endsWith("?") && !maybeTitle.endsWith(";") && !maybeTitle.endsWith(":")) {
                lines[firstContent] = "## $maybeTitle"
            }
        }
        // Lift simple group labels (short line ending with ":") to H3
        for (i in lines.indices) {
            val line = lines[i].trim()
            // This runs after the title step, and a first line ending in ":" was skipped there, so
            // "Notes:" becomes "### Notes" here.
            if (line.length in 2..80 && line.endsWith(":")) {
                lines[i] = "### ${line.removeSuffix(":").trim()}"
            }
        }
        return lines.joinToString("\n").trim()
    }

    fun looksLikeMarkdown(value: String): Boolean {
        if (value.isBlank()) return false
        // Any single marker is enough: "**" or "![" or "](http" anywhere, or a heading or "- "/"*
        // " at the start of a line.
        return value.contains("**") ||
            value.contains("![") ||
            value.contains("](http") ||
            value.contains(Regex("""^#{1,3}\s""", RegexOption.MULTILINE)) ||
            value.contains(Regex("""^[-*]\s""", RegexOption.MULTILINE))
    }

    fun looksLikeRichHtml(html: String): Boolean {
        if (html.isBlank()) return false
        val lower = html.lowercase()
        // "cid:" catches references to inline attachments even when no other layout tag is
        // present.
        return lower.contains("<img") || lower.contains("<table") || lower.contains("<div") ||
            lower.contains("<html") || lower.contains("cid:") || lower.contains("<button") ||
            lower.contains("<td")
    }

    private fun inline(value: String): String {
        // Escaping comes first, so raw angle brackets in the text cannot form tags, and the
        // patterns below match escaped text.
        var text = escape(value)
        // Images are handled before links; otherwise the link pattern would consume "[alt](url)"
        // and leave a stray "!".
        text = text.replace(Regex("""!\[([^]]*)]\((https?://[^)\s]+)\)""")) { match ->
            val alt = match.groupValues[1]
            """<img src="${match.groupValues[2]}" alt="$alt"/>"""
        }
        text = text.replace(Regex("""\[([^]]+)]\((https?://[^)\s]+)\)""")) { match ->
            val label = match.groupValues[1]
            """<a href="${match.groupValues[2]}">$label</a>"""
        }
        // Bold runs before single-star italics so "**x**" is not taken as two empty emphasis
        // markers.
        text = text.replace(Regex("""\*\*(.+?)\*\*"""), "<strong>$1</strong>")
        text = text.replace(Regex("""__(.+?)__"""), "<strong>$1</strong>")
        text = text.replace(Regex("""`(.+?)`"""), "<code>$1</code>")
        text = text.replace(Regex("""\*([^*]+)\*"""), "<em>$1</em>")
        return text
    }

    private fun escape(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
}
