/*
 * Shows one stored mail message in a full-screen reader and starts the actions that can be taken
 * on it. onCreate loads the row by the id passed in the Intent, repairs its body, marks it read,
 * then fills the header, the body and the attachment list, and wires the buttons. The body goes to
 * a plain TextView or to a WebView, depending on whether the HTML is just a rendering of the text.
 * Reply, reply-all, forward and the AI draft all open ComposerActivity with extras built from the
 * same message. These extras come from replyTarget and replyOthers, which both compare addresses
 * against the account's own mailbox.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mail.shipbox.app.R
import mail.shipbox.app.ai.AgentOrchestrator
import mail.shipbox.app.data.AttachmentRow
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MessageRow
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.util.MailBodyHtml
import mail.shipbox.app.util.MarkdownHtml

/**
 * The message must load before any view is bound; every later handler reads the `message` and
 * `messageId` fields set here.
 */
class ReaderActivity : AppCompatActivity() {

    private lateinit var repo: MailRepository
    private lateinit var orchestrator: AgentOrchestrator
    /**
     * Assigned once in onCreate and then replaced by the repaired copy, so every later reader sees
     * the repaired body.
     */
    private lateinit var message: MessageRow
    private lateinit var bodyText: TextView
    private lateinit var bodyWeb: WebView
    /**
     * Stays empty until onCreate reads the Intent extra; a blank value ends the activity before
     * anything else runs.
     */
    private var messageId: String = ""
    /**
     * Guards redigirComIa so a second tap cannot start a second draft request while one is
     * running.
     */
    private var drafting = false
    /**
     * Kept so the progress dialog can be dismissed either when the draft finishes or in onDestroy.
     */
    private var workingDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)

        SafeArea.apply(this)
        repo = MailRepository(this)
        orchestrator = AgentOrchestrator(this)
        messageId = intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty()
        // A missing or blank id, or an id with no stored row, closes the screen at once, before
        // any view is bound.
        if (messageId.isBlank()) {
            finish()
            return
        }

        message = repo.getMessage(messageId) ?: run {
            finish()
            return
        }
        // Repair runs before markRead and before any binding, so the header, body and reply
        // quoting all use the repaired row.
        message = repo.repairEncodedBody(message)
        repo.markRead(messageId, true)

        bodyText = findViewById(R.id.body)
        bodyWeb = findViewById(R.id.bodyWeb)

        val subject = message.subject?.takeIf { it.isNotBlank() } ?: getString(R.string.reader_no_subject)
        findViewById<TextView>(R.id.subject).text = subject
        // Falls back from received time to sent time to the sort key, so sent messages with no
        // received time still show a date.
        val dateMs = message.receivedAt ?: message.sentAt ?: message.sortAt
        findViewById<TextView>(R.id.time).text = MailRepository.formatDateTimeShort(dateMs)

        bindPeople(message)

        // A late-bounce summary is looked up only for messages in the sent folder; elsewhere the
        // warning view is hidden and its text is empty.
        val deliveryWarning = if (message.folder == "sent") {
            repo.lateBounceSummary(messageId)
        } else {
            null
        }
        findViewById<TextView>(R.id.deliveryWarning).apply {
            visibility = if (deliveryWarning != null) View.VISIBLE else View.GONE
            text = deliveryWarning?.let { getString(R.string.reader_bounce_warning, it) }.orEmpty()
        }

        setupBody(message)
        setupAttachments(messageId)

        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnMore).setOnClickListener { showOverflow() }
        // The toolbar buttons use safe calls, so a layout without them still works; btnReply and
        // btnForward below are required.
        findViewById<MaterialButton>(R.id.btnToolbarReply)?.setOnClickListener { openReply(false) }
        findViewById<MaterialButton>(R.id.btnToolbarForward)?.setOnClickListener { openForward() }

        findViewById<MaterialButton>(R.id.btnReply).setOnClickListener { openReply(false) }
        findViewById<MaterialButton>(R.id.btnForward).setOnClickListener { openForward() }
        // In the trash, delete means permanent removal behind a confirmation; elsewhere it moves
        // the message to the trash without asking.
        findViewById<MaterialButton>(R.id.btnToolbarDelete)?.let { deleteBtn ->
            if (message.folder == "trash") {
                deleteBtn.setText(R.string.btn_delete_forever)
                deleteBtn.setOnClickListener { confirmPermanentDelete() }
            } else {
                deleteBtn.setOnClickListener { deleteMessage() }
            }
        }
    }

    private fun bindPeople(msg: MessageRow) {
        // The account's default identity wins; the mailbox saved in preferences is used only when
        // no identity is found.
        val mailbox = repo.getDefaultIdentity(msg.accountId)?.email ?: prefsMailbox()
        val senderAddr = MailRepository.extractEmail(msg.fromAddr) ?: msg.fromAddr
        val senderDisplay = MailRepository.displayName(msg.fromAddr)
        // A message counts as outbound when it is in the sent folder or its sender matches the
        // mailbox ignoring case, so the header then reads as from you and the avatar uses the
        // mailbox.
        val outbound = msg.folder == "sent" || senderAddr.equals(mailbox, ignoreCase = true)

        findViewById<TextView>(R.id.sender).text = if (outbound) {
            getString(R.string.reader_you)
        } else {
            senderDisplay
        }
        findViewById<TextView>(R.id.fromAddress).text = senderAddr
        findViewById<TextView>(R.id.avatar).text = MailRepository.avatarInitial(
            if (outbound) mailbox else msg.fromAddr,
        )

        // If parsing yields no addresses, the raw stored string is cleaned instead; for example
        // `["a@x"]` becomes `a@x` after the brackets and quotes are stripped.
        val toList = MailRepository.parseAddressList(msg.toAddrs).joinToString(", ").ifBlank {
            msg.toAddrs.trim().trimStart('[').trimEnd(']').replace("\"", "")
        }
        findViewById<TextView>(R.id.toAddress).apply {
            if (toList.isNotBlank()) {
                visibility = View.VISIBLE
                text = getString(R.string.reader_to, toList)
            } else {
                visibility = View.GONE
            }
        }

        val ccList = MailRepository.parseAddressList(msg.ccAddrs).joinToString(", ")
        findViewById<TextView>(R.id.ccAddress).apply {
            if (ccList.isNotBlank()) {
                visibility = View.VISIBLE
                text = getString(R.string.reader_cc, ccList)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Menu items are shown or hidden from the folder each time the menu opens, so the choices
     * always match the message's current folder.
     */
    private fun showOverflow() {
        val others = replyOthers()
        val inTrash = message.folder == "trash"
        val inSpam = message.folder == "spam"
        val popup = PopupMenu(this, findViewById(R.id.btnMore))
        popup.menuInflater.inflate(R.menu.reader_overflow, popup.menu)
        popup.menu.findItem(R.id.action_reply_all).isVisible = others.isNotEmpty()
        popup.menu.findItem(R.id.action_restore).isVisible = inTrash || inSpam
        popup.menu.findItem(R.id.action_not_spam)?.isVisible = inSpam
        // Mark-as-spam is hidden in spam, trash and sent; restore shows only in trash or spam, and
        // not-spam only in spam.
        popup.menu.findItem(R.id.action_mark_spam)?.isVisible =
            !inSpam && !inTrash && message.folder != "sent"
        if (inTrash) {
            popup.menu.findItem(R.id.action_delete).setTitle(R.string.btn_delete_forever)
        }

        popup.menu.findItem(R.id.action_ai)?.setTitle(R.string.reader_ai_compose_short)
        tintMenuItem(popup, R.id.action_ai, R.color.coffee_accent, bold = true)
        tintMenuItem(popup, R.id.action_delete, R.color.coffee_danger, bold = true)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_reply -> openReply(replyAll = false)
                R.id.action_reply_all -> openReply(replyAll = true)
                R.id.action_forward -> openForward()
                R.id.action_ai -> redigirComIa()
                R.id.action_restore -> {
                    repo.restoreFromTrash(messageId)
                    Toast.makeText(this, R.string.reader_restored, Toast.LENGTH_SHORT).show()
                    finish()
                }
                R.id.action_mark_spam -> {
                    repo.moveToSpam(messageId)
                    Toast.makeText(this, R.string.spam_marked, Toast.LENGTH_SHORT).show()
                    finish()
                }
                R.id.action_not_spam -> {
                    repo.restoreToInbox(messageId)
                    Toast.makeText(this, R.string.spam_unmarked, Toast.LENGTH_SHORT).show()
                    finish()
                }
                R.id.action_delete -> {
                    if (inTrash) confirmPermanentDelete() else deleteMessage()
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    /**
     * Rebuilds the item title as a span covering its full length, for colour and optionally bold;
     * an item missing from the menu is skipped.
     */
    private fun tintMenuItem(
        popup: PopupMenu,
        itemId: Int,
        colorRes: Int,
        bold: Boolean = false,
    ) {
        val item = popup.menu.findItem(itemId) ?: return
        val title = SpannableString(item.title)
        title.setSpan(ForegroundColorSpan(getColor(colorRes)), 0, title.length, 0)
        if (bold) {
            title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0)
        }
        item.title = title
    }

    /**
     * The dialog cannot be cancelled and the flag blocks re-entry, so only one draft request runs
     * at a time.
     */
    private fun redigirComIa() {
        if (drafting) return
        drafting = true

        workingDialog = AlertDialog.Builder(this)
            .setMessage(R.string.reader_ai_working)
            .setCancelable(false)
            .show()

        lifecycleScope.launch {
            // The orchestrator call runs on the IO dispatcher; the rest resumes on the main
            // thread, where the dialog and Intents are handled.
            val result = withContext(Dispatchers.IO) {
                orchestrator.draftReplyForMessage(messageId)
            }
            // The dialog and flag are cleared before the result is checked, so both Success and
            // Failed leave the screen ready for another attempt.
            workingDialog?.dismiss()
            workingDialog = null
            drafting = false

            when (result) {
                is AgentOrchestrator.DraftResult.Success -> {
                    startActivity(
                        Intent(this@ReaderActivity, ComposerActivity::class.java)
                            .putExtra("draft_id", result.draftId)
                            .putExtra("reply_to", replyTarget())
                            .putExtra("subject", result.subject)
                            .putExtra("body", result.body)
                            .putExtra("thread_id", message.threadId)
                            .putExtra("in_reply_to", message.messageIdHeader)
                            .putExtra(
                                "references",
                                listOfNotNull(message.referencesHeader, message.messageIdHeader)
                                    .joinToString(" ")
                                    .takeIf { it.isNotBlank() },
                            ),
                    )
                }
                is AgentOrchestrator.DraftResult.Failed ->
                    Toast.makeText(this@ReaderActivity, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Collects To and Cc, keeps the extracted address or any raw entry containing "@", and removes
     * the mailbox, the reply target and duplicates. For example, To "me@y, b@z" and Cc "b@z, c@w"
     * with sender b@z give [c@w].
     */
    private fun replyOthers(): List<String> {
        val mailbox = repo.getDefaultIdentity(message.accountId)?.email ?: prefsMailbox()
        val replyTarget = replyTarget()
        return (MailRepository.parseAddressList(message.toAddrs) +
            MailRepository.parseAddressList(message.ccAddrs))
            .mapNotNull { raw -> MailRepository.extractEmail(raw) ?: raw.takeIf { it.contains("@") } }
            .filter { !it.equals(mailbox, ignoreCase = true) && !it.equals(replyTarget, ignoreCase = true) }
            .distinct()
    }

    /**
     * For received mail the reply goes to the sender. For sent mail, or mail from the mailbox
     * itself, it goes to the first To address that is not the mailbox, and falls back to the
     * sender address when none remains.
     */
    private fun replyTarget(): String {
        val mailbox = repo.getDefaultIdentity(message.accountId)?.email ?: prefsMailbox()
        val senderAddr = MailRepository.extractEmail(message.fromAddr) ?: message.fromAddr
        if (message.folder != "sent" && !senderAddr.equals(mailbox, ignoreCase = true)) {
            return senderAddr
        }
        return MailRepository.parseAddressList(message.toAddrs)
            .mapNotNull { raw -> MailRepository.extractEmail(raw) ?: raw.takeIf { it.contains("@") } }
            .firstOrNull { !it.equals(mailbox, ignoreCase = true) }
            ?: senderAddr
    }

    private fun openReply(replyAll: Boolean) {
        val outboundId = message.messageIdHeader
        // The joined chain is trimmed and sent as null when blank, so a message without either
        // header adds no References.
        val referencesChain = listOfNotNull(message.referencesHeader, outboundId)
            .joinToString(" ")
            .trim()
        startActivity(
            Intent(this, ComposerActivity::class.java)
                .putExtra("reply_to", replyTarget())
                .putExtra("cc", if (replyAll) replyOthers().joinToString(", ") else "")
                .putExtra(
                    "subject",
                    getString(
                        R.string.reader_subject_re,
                        message.subject?.takeIf { it.isNotBlank() } ?: getString(R.string.reader_no_subject),
                    ),
                )
                .putExtra("quote_message_id", messageId)
                .putExtra("thread_id", message.threadId)
                .putExtra("in_reply_to", outboundId)
                .putExtra("references", referencesChain.takeIf { it.isNotBlank() }),
        )
    }

    /**
     * Forward passes the same id twice: once for quoting and once as the forward source.
     */
    private fun openForward() {
        val subject = message.subject?.takeIf { it.isNotBlank() } ?: getString(R.string.reader_no_subject)
        startActivity(
            Intent(this, ComposerActivity::class.java)
                .putExtra("subject", getString(R.string.reader_subject_fwd, subject))
                .putExtra("quote_message_id", messageId)
                .putExtra("forward_from_id", messageId),
        )
    }

    private fun deleteMessage() {
        repo.moveToTrash(messageId)
        Toast.makeText(this, R.string.reader_deleted, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Reads the saved preferences each time it is called; used only when no default identity has
     * an email.
     */
    private fun prefsMailbox(): String =
        PreferencesStore(this).load().mailbox

    private fun confirmPermanentDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reader_delete_forever_title)
            .setMessage(R.string.reader_delete_forever_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.btn_delete_forever) { _, _ ->
                repo.deleteMessagePermanently(messageId)
                Toast.makeText(this, R.string.reader_deleted_forever, Toast.LENGTH_SHORT).show()
                finish()
            }
            .show()
    }

    /**
     * The TextView is used only when the display HTML looks like neither HTML nor rich HTML, the
     * trimmed text is non-empty, and the HTML equals exactly the Markdown rendering of that text.
     * Anything else is shown in the WebView.
     */
    private fun setupBody(msg: MessageRow) {
        val htmlBody = MailBodyHtml.displayHtml(msg)
        val textBody = msg.bodyText?.trim().orEmpty()
        val isPlainMarkdown = !MarkdownHtml.looksLikeRichHtml(htmlBody) &&
            !MarkdownHtml.looksLikeHtml(htmlBody) &&
            textBody.isNotEmpty() &&
            htmlBody == MarkdownHtml.toHtml(textBody)

        if (isPlainMarkdown) {
            bodyWeb.visibility = View.GONE
            bodyText.visibility = View.VISIBLE
            bodyText.text = textBody
            return
        }

        bodyText.visibility = View.GONE
        bodyWeb.visibility = View.VISIBLE
        configureWebView()
        val attachments = repo.listAttachments(messageId)
        // Inline cid references are resolved against all attachments, including inline ones,
        // before loading; setupAttachments lists only the non-inline ones.
        val resolved = MailHtmlView.inlineCidImages(htmlBody, attachments) { repo.attachmentFile(it.storagePath) }
        loadHtmlIntoWebView(resolved)
    }

    private fun configureWebView() {
        MailHtmlView.configure(bodyWeb, this)
        // This runs after MailHtmlView.configure, so it overrides any overview-mode setting made
        // there.
        bodyWeb.settings.loadWithOverviewMode = false
    }

    private fun loadHtmlIntoWebView(html: String) {
        MailHtmlView.load(bodyWeb, html, this)
    }

    private fun setupAttachments(messageId: String) {
        val section = findViewById<LinearLayout>(R.id.attachmentsSection)
        val list = findViewById<LinearLayout>(R.id.attachmentsList)
        // Inline parts are left out because they already appear inside the body; with none left,
        // the whole section is hidden.
        val items = repo.listAttachments(messageId).filter { !it.isInline }
        if (items.isEmpty()) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE
        // Clearing first keeps rows from being added twice if this runs more than once.
        list.removeAllViews()
        val inflater = LayoutInflater.from(this)
        // The thumbnail target in pixels; at density 2.0 this is 64.
        val thumbPx = dp(32)
        for (att in items) {
            val row = inflater.inflate(R.layout.item_attachment_row, list, false)
            // A blank or missing filename falls back to a fixed name, which also feeds the
            // extension check for the thumbnail.
            val filename = att.filename?.takeIf { it.isNotBlank() } ?: "anexo"
            row.findViewById<TextView>(R.id.attName).text = filename
            row.findViewById<TextView>(R.id.attMeta).text = getString(
                R.string.reader_attachment_size,
                MailRepository.formatSize(att.sizeBytes) + " · " + getString(R.string.reader_attachment_stream),
            )
            bindAttachmentThumb(row, att, filename, thumbPx)
            row.setOnClickListener { openAttachment(att) }
            list.addView(row)
        }
    }

    private fun bindAttachmentThumb(row: View, att: AttachmentRow, filename: String, thumbPx: Int) {
        val thumbImage = row.findViewById<ImageView>(R.id.attThumb)
        val glyph = row.findViewById<TextView>(R.id.attGlyph)
        val mime = att.mimeType.orEmpty().lowercase(Locale.ROOT)
        // A name without a dot gives an empty extension; for "report.PDF" it gives "pdf", so a PDF
        // with no MIME type still gets the PDF glyph.
        val ext = filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val file = repo.attachmentFile(att.storagePath)

        val isImage = mime.startsWith("image/") || ext in IMAGE_EXTENSIONS
        if (isImage) {
            // When an image decodes, it replaces the glyph and the method returns; when decoding
            // fails, it falls through to the glyph path below.
            decodeThumb(file, thumbPx)?.let { bitmap ->
                thumbImage.setImageBitmap(bitmap)
                thumbImage.clipToOutline = true
                glyph.visibility = View.GONE
                return
            }
        }

        thumbImage.setImageDrawable(null)
        glyph.visibility = View.VISIBLE
        when {
            mime == "application/pdf" || ext == "pdf" -> {
                glyph.setBackgroundResource(R.drawable.bg_att_pdf)
                glyph.setTextColor(getColor(R.color.coffee_accent_text))
                glyph.text = "PDF"
            }
            else -> {
                glyph.setBackgroundResource(R.drawable.bg_att_thumb)
                glyph.setTextColor(getColor(R.color.coffee_text))
                glyph.text = ""
            }
        }
    }

    /**
     * The first pass decodes only the bounds, so no pixels are loaded. A missing file or an
     * unreadable image gives non-positive sizes and returns null.
     */
    private fun decodeThumb(file: File, sizePx: Int): Bitmap? {
        if (!file.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Double the sample size until the decoded image fits within twice the thumbnail size
        var sample = 1
        // Example: with sizePx 64 the limit is 128. For a 1000x800 image the sample goes 1, 2, 4,
        // 8, and 1000/8 = 125 and 800/8 = 100 both fit, so the image decodes at 125x100.
        while (bounds.outWidth / sample > sizePx * 2 || bounds.outHeight / sample > sizePx * 2) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    private fun openAttachment(att: AttachmentRow) {
        val file = repo.attachmentFile(att.storagePath)
        // The viewer receives only the message and attachment ids, so the file is checked here
        // first and a toast is shown if it is absent.
        if (!file.isFile || !file.exists()) {
            Toast.makeText(this, R.string.reader_attachment_missing, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            Intent(this, AttachmentViewerActivity::class.java)
                .putExtra("message_id", messageId)
                .putExtra("attachment_id", att.id),
        )
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        // Dismissed here because a draft still running when the activity is destroyed will not
        // reach its own dismiss call.
        workingDialog?.dismiss()
        workingDialog = null
        // If onCreate finished early, bodyWeb was never assigned and reading it throws; the catch
        // absorbs that, as well as any WebView teardown error.
        try {
            bodyWeb.stopLoading()
            bodyWeb.loadUrl("about:blank")
            bodyWeb.destroy()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The extra name callers must use to pass the message id this screen loads.
         */
        const val EXTRA_MESSAGE_ID = "message_id"
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "", "bmp")
    }

}
