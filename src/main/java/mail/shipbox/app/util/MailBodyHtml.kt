package mail.shipbox.app.util

import mail.shipbox.app.data.MessageRow

/**
 * Display/quote HTML for mail, chosen from [MessageRow.bodyHtml],
 * [MessageRow.bodyText] and the snippet. Centralizes selection so display
 * and reply quotes stay in sync.
 */
object MailBodyHtml {
    fun displayHtml(msg: MessageRow): String {
        val bodyHtml = msg.bodyHtml?.trim().orEmpty()
        val bodyText = msg.bodyText?.trim().orEmpty()
        var html = bodyHtml

        // 1) HTML that already looks like rich mail wins.
        if (MarkdownHtml.looksLikeRichHtml(html)) return html

        // 2) Plain text that is Markdown is rendered as Markdown.
        if (MarkdownHtml.looksLikeMarkdown(bodyText)) {
            html = MarkdownHtml.toHtml(bodyText)
        } else if (MarkdownHtml.looksLikeHtml(html)) {
            // 3) Non-rich HTML (short HTML table fragment, etc.) still rendered as HTML.
        } else if (MarkdownHtml.looksLikeHtml(bodyText)) {
            // 4) HTML hidden in text part.
            html = bodyText
        } else if (html.isEmpty()) {
            // 5) Plain text / minimal body.
            html = when {
                bodyText.isNotEmpty() -> MarkdownHtml.toHtml(bodyText)
                else -> "<p></p>"
            }
        }
        return html
    }

    /** Safe fragment for reply/forward quote (same selection as [displayHtml]). */
    fun quoteHtml(msg: MessageRow): String {
        if (!msg.bodyHtml.isNullOrBlank() || !msg.bodyText.isNullOrBlank()) {
            val full = displayHtml(msg)
            if (full.isNotBlank() && full != "<p></p>") return full
        }
        val raw = msg.snippet?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        return if (MarkdownHtml.looksLikeHtml(raw)) raw else MarkdownHtml.toHtml(raw)
    }
}
