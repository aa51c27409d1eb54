package mail.shipbox.app.ui

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import androidx.core.content.ContextCompat
import java.io.File
import mail.shipbox.app.R
import mail.shipbox.app.data.AttachmentRow
import mail.shipbox.app.util.HtmlMailChrome

/** Shows mail HTML (reader body, composer quote) inside the theme's paper and ink colours. */
object MailHtmlView {

    fun configure(web: WebView, context: Context) {
        web.settings.apply {
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        web.setBackgroundColor(ContextCompat.getColor(context, R.color.email_paper))
    }

    /**
     * Replaces each `cid:` reference whose attachment file is stored with the image itself as a
     * data URI, since the page has no file access.
     */
    fun inlineCidImages(
        html: String,
        attachments: List<AttachmentRow>,
        fileFor: (AttachmentRow) -> File,
    ): String {
        var out = html
        for (att in attachments) {
            val cid = att.contentId?.trim()?.removePrefix("<")?.removeSuffix(">")
            if (cid.isNullOrBlank()) continue
            val reference = Regex("cid:" + Regex.escape(cid), RegexOption.IGNORE_CASE)
            if (!reference.containsMatchIn(out)) continue
            val file = fileFor(att)
            if (!file.isFile) continue
            val mime = att.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            val data = "data:$mime;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            out = reference.replace(out) { data }
        }
        return out
    }

    fun load(web: WebView, html: String, context: Context) {
        val wrapped = HtmlMailChrome.wrap(
            html,
            paperHex = hex(context, R.color.email_paper),
            inkHex = hex(context, R.color.email_ink),
        )
        web.loadDataWithBaseURL(null, wrapped, "text/html", "utf-8", null)
    }

    private fun hex(context: Context, colorRes: Int): String =
        String.format("#%06X", ContextCompat.getColor(context, colorRes) and 0xFFFFFF)
}
