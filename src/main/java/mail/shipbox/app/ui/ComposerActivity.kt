/*
 * Runs the mail composer screen. It fills the To, Cc, Bcc, Subject and Body fields from intent
 * extras, then from a mailto URI, then from a stored draft. The draft and the mailto address fill
 * only fields that are still blank, but mailto parameters overwrite earlier values. Picked files
 * are copied into a pending folder and tracked in pendingAttachments, which drives the chip row
 * and is checked against a 5 MiB total both when a file is picked and when the message is sent.
 * Sending hands everything to MailRepository.enqueueOutbound and starts OutboxWorker. Close and
 * back save a draft through saveDraft instead. The savedOnClose flag tells onDestroy whether the
 * pending copies must be deleted.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

import java.io.File

import mail.shipbox.app.R
import mail.shipbox.app.data.IdentityRow
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PendingAttachment
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MailBodyHtml
import mail.shipbox.app.worker.OutboxWorker

/**
 * onCreate can finish before any view field is assigned, so code outside onCreate that touches the
 * lateinit views must first check that they are initialized, as onResume does.
 */
class ComposerActivity : AppCompatActivity() {
    private lateinit var prefs: PreferencesStore
    private lateinit var repo: MailRepository
    private lateinit var fromLabel: TextView
    private lateinit var attachmentsChips: LinearLayout
    private lateinit var statusView: TextView
    private var quoteWeb: WebView? = null
    /**
     * Sender address shown in fromLabel; when blank, send and close fall back to the configured
     * mailbox.
     */
    private var selectedFrom: String = ""
    /**
     * Account paired with selectedFrom; when null, sending first looks for an identity whose email
     * matches the sender and then uses the configured account.
     */
    private var selectedAccountId: String? = null
    private var identities: List<IdentityRow> = emptyList()
    /**
     * Entries are either copies written by addAttachmentFromUri or records returned by
     * attachmentsAsPending for forwarded or drafted messages.
     */
    private val pendingAttachments = mutableListOf<PendingAttachment>()
    /**
     * The three threading values come from extras first; a loaded draft fills only those that are
     * still null.
     */
    private var replyThreadId: String? = null
    private var replyInReplyTo: String? = null
    private var replyReferences: String? = null
    /**
     * Non-null while an existing draft is being edited; it is passed to enqueueOutbound and
     * saveDraft, and replaced by the id saveDraft returns.
     */
    private var draftId: String? = null
    /**
     * Becomes true once the content is queued, saved as a draft or discarded; onDestroy deletes
     * pending copies only while it is false.
     */
    private var savedOnClose: Boolean = false

    companion object {
        /**
         * Intent extra keys read by onCreate and bindQuotedOriginal; EXTRA_FROM_OUTBOX is declared
         * here but not read in this class.
         */
        const val EXTRA_THREAD_ID = "thread_id"
        const val EXTRA_IN_REPLY_TO = "in_reply_to"
        const val EXTRA_REFERENCES = "references"
        const val EXTRA_CC = "cc"
        const val EXTRA_BCC = "bcc"
        const val EXTRA_DRAFT_ID = "draft_id"
        const val EXTRA_FORWARD_FROM_ID = "forward_from_id"
        const val EXTRA_QUOTE_MESSAGE_ID = "quote_message_id"
        const val EXTRA_SUBJECT = "subject"
        const val EXTRA_BODY = "body"
        const val EXTRA_REPLY_TO = "reply_to"
        const val EXTRA_FROM_OUTBOX = "from_outbox"
    }

    /**
     * Registered as a property so registration happens before the activity starts, as the Activity
     * Result API requires; a cancelled pick delivers null and adds nothing.
     */
    private val pickAttachment = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addAttachmentFromUri(uri)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_composer)
        SafeArea.apply(this)
        prefs = PreferencesStore(this)
        repo = MailRepository(this)
        val config = prefs.load()
        // Without a configured account the screen cannot send or save, so it closes before any
        // view field is assigned.
        if (config.accountId == null) {
            android.widget.Toast.makeText(this, R.string.composer_not_ready, android.widget.Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        fromLabel = findViewById(R.id.fromLabel)
        attachmentsChips = findViewById(R.id.attachmentsChips)
        statusView = findViewById(R.id.status)
        // Passing null lets the configured mailbox decide the initial sender.
        bindFromIdentities(requestedFrom = null)

        // EXTRA_REPLY_TO fills the To field; it does not set a separate reply-to value.
        intent.getStringExtra(EXTRA_REPLY_TO)?.let { findViewById<TextInputEditText>(R.id.inputTo).setText(it) }
        intent.getStringExtra(EXTRA_CC)?.let { findViewById<TextInputEditText>(R.id.inputCc).setText(it) }
        intent.getStringExtra(EXTRA_BCC)?.let { findViewById<TextInputEditText>(R.id.inputBcc).setText(it) }
        intent.getStringExtra(EXTRA_SUBJECT)?.let { findViewById<TextInputEditText>(R.id.inputSubject).setText(it) }
        intent.getStringExtra(EXTRA_BODY)?.let { findViewById<TextInputEditText>(R.id.inputBody).setText(it) }
        replyThreadId = intent.getStringExtra(EXTRA_THREAD_ID)
        replyInReplyTo = intent.getStringExtra(EXTRA_IN_REPLY_TO)
        replyReferences = intent.getStringExtra(EXTRA_REFERENCES)
        draftId = intent.getStringExtra(EXTRA_DRAFT_ID)

        // Runs after the extras, so its subject, body, cc and bcc parameters overwrite them, while
        // its address only fills an empty To field.
        applyMailto(intent)

        // Forwarded attachments are added before the draft is read, so the draft's own attachments
        // are then skipped.
        intent.getStringExtra(EXTRA_FORWARD_FROM_ID)?.let { origId ->
            pendingAttachments += repo.attachmentsAsPending(origId)
            renderAttachmentChips()
        }
        bindQuotedOriginal(intent.getStringExtra(EXTRA_QUOTE_MESSAGE_ID))
        // Draft values fill only blank fields, so extras and mailto values take priority. Example:
        // a draft with subject A reopened with EXTRA_SUBJECT B shows B.
        draftId?.let { id ->
            repo.getMessage(id)?.let { msg ->
                if (findViewById<TextInputEditText>(R.id.inputTo).text.isNullOrBlank())
                    findViewById<TextInputEditText>(R.id.inputTo).setText(MailRepository.parseAddressList(msg.toAddrs).joinToString(", "))
                if (findViewById<TextInputEditText>(R.id.inputSubject).text.isNullOrBlank())
                    findViewById<TextInputEditText>(R.id.inputSubject).setText(msg.subject ?: "")
                if (findViewById<TextInputEditText>(R.id.inputBody).text.isNullOrBlank())
                    findViewById<TextInputEditText>(R.id.inputBody).setText(msg.bodyText ?: "")
                if (findViewById<TextInputEditText>(R.id.inputCc).text.isNullOrBlank())
                    findViewById<TextInputEditText>(R.id.inputCc).setText(MailRepository.parseAddressList(msg.ccAddrs).joinToString(", "))
                if (replyThreadId == null) replyThreadId = msg.threadId
                if (replyInReplyTo == null) replyInReplyTo = msg.inReplyTo
                if (replyReferences == null) replyReferences = msg.referencesHeader
                if (pendingAttachments.isEmpty()) {
                    pendingAttachments += repo.attachmentsAsPending(id)
                    renderAttachmentChips()
                }
                // The draft's sender replaces the one chosen by bindFromIdentities only when it
                // contains @.
                if (msg.fromAddr.contains("@")) {
                    selectedFrom = msg.fromAddr
                    fromLabel.text = selectedFrom
                }
            }
        }

        findViewById<MaterialButton>(R.id.btnClose).setOnClickListener { closeComposer() }
        // Long press discards only an existing draft; returning false when there is no draft
        // leaves the long click unhandled.
        findViewById<MaterialButton>(R.id.btnClose).setOnLongClickListener {
            if (draftId != null) {
                confirmDiscardDraft()
                true
            } else false
        }
        findViewById<MaterialButton>(R.id.btnAttach).setOnClickListener {
            pickAttachment.launch("*/*")
        }
        // Validates recipients, sender, attachment size and account in that order, and stops at
        // the first failure with a status message.
        val send = View.OnClickListener {
            val toRaw = findViewById<TextInputEditText>(R.id.inputTo).text?.toString().orEmpty()
            val ccRaw = findViewById<TextInputEditText>(R.id.inputCc).text?.toString().orEmpty()
            val bccRaw = findViewById<TextInputEditText>(R.id.inputBcc).text?.toString().orEmpty()
            val subject = findViewById<TextInputEditText>(R.id.inputSubject).text?.toString().orEmpty()
            val body = findViewById<TextInputEditText>(R.id.inputBody).text?.toString().orEmpty()
            // splitAddrs drops pieces without @, so a To field holding only "bob" counts as empty
            // and blocks the send.
            val to = splitAddrs(toRaw)
            val cc = splitAddrs(ccRaw)
            val bcc = splitAddrs(bccRaw)
            if (to.isEmpty()) {
                statusView.text = getString(R.string.composer_need_recipient)
                return@OnClickListener
            }
            // A blank selection falls back to the configured mailbox, which must still contain @.
            val resolvedFrom = selectedFrom.ifBlank { config.mailbox }
            if (!resolvedFrom.contains("@")) {
                statusView.text = getString(R.string.composer_not_ready)
                return@OnClickListener
            }
            // Pre-check total attachments size in bytes (5 MiB)
            val totalBytes = pendingAttachments.sumOf { it.sizeBytes }
            // Example: attachments of 3,000,000 and 2,300,000 bytes total 5,300,000, which is
            // above 5,242,880, so nothing is queued.
            if (totalBytes > MailRepository.MAX_ATTACHMENTS_BYTES) {
                statusView.text = getString(R.string.composer_attach_too_large)
                android.widget.Toast.makeText(this, R.string.composer_attach_too_large, android.widget.Toast.LENGTH_LONG).show()
                return@OnClickListener
            }
            // The account comes from the From picker, then from the identity whose email matches
            // the sender ignoring case, then from the configured account.
            val accountForSend = selectedAccountId ?: identities.firstOrNull {
                it.email.equals(resolvedFrom, ignoreCase = true)
            }?.accountId ?: config.accountId
            if (accountForSend == null) {
                statusView.text = getString(R.string.composer_not_ready)
                return@OnClickListener
            }
            try {
                // The attachment list passed is a snapshot, so clearing pendingAttachments
                // afterwards does not change what was handed over.
                repo.enqueueOutbound(
                    accountId = accountForSend,
                    from = resolvedFrom,
                    to = to,
                    subject = subject,
                    bodyText = body,
                    cc = cc,
                    bcc = bcc,
                    attachments = pendingAttachments.toList(),
                    draftMessageId = draftId,
                    threadId = replyThreadId,
                    inReplyTo = replyInReplyTo,
                    references = replyReferences
                )
                // Set before finish so onDestroy treats the content as handled.
                savedOnClose = true
                OutboxWorker.enqueue(this)
                statusView.text = getString(R.string.composer_sending)
                android.widget.Toast.makeText(this, R.string.composer_sending, android.widget.Toast.LENGTH_LONG).show()
                // Best-effort cleanup of the pending copies.
                cleanupPendingCopies()
                finish()
            } catch (e: IllegalArgumentException) {
                // The repository reports known refusals through the exception message; the two
                // recognized messages get their own text and anything else gets the generic error.
                // The screen stays open in every error case.
                when (e.message) {
                    "attachments_too_large" -> {
                        statusView.text = getString(R.string.composer_attach_too_large)
                        android.widget.Toast.makeText(this, R.string.composer_attach_too_large, android.widget.Toast.LENGTH_LONG).show()
                    }
                    "outbox_in_flight" -> {
                        // Another send is already in flight; refuse to double-queue.
                        statusView.text = getString(R.string.outbox_already_in_progress)
                        android.widget.Toast.makeText(this, R.string.outbox_already_in_progress, android.widget.Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        statusView.text = getString(R.string.composer_send_error)
                        android.widget.Toast.makeText(this, R.string.composer_send_error, android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                statusView.text = getString(R.string.composer_send_error)
                android.widget.Toast.makeText(this, R.string.composer_send_error, android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<MaterialButton>(R.id.btnSendBottom).setOnClickListener(send)
    }

    /**
     * Reads the whole picked file into memory and rejects unreadable or empty content. It then
     * checks the running total and writes a private copy before recording it and redrawing the
     * chips. A fixed fallback name is used when the provider gives none.
     */
    private fun addAttachmentFromUri(uri: Uri) {
        val name = queryDisplayName(uri) ?: "anexo"
        val mime = contentResolver.getType(uri)
        // An exception while opening or reading shows the read error, while a null stream is
        // reported like empty content.
        val bytes = try {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, R.string.composer_attach_read_error, android.widget.Toast.LENGTH_SHORT).show()
            return
        } ?: run {
            android.widget.Toast.makeText(this, R.string.composer_attach_empty, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        try {
            if (bytes.isEmpty()) {
                android.widget.Toast.makeText(this, R.string.composer_attach_empty, android.widget.Toast.LENGTH_SHORT).show()
                return
            }
            // Enforce the send-side ceiling in bytes (5 MiB).
            val current = pendingAttachments.sumOf { it.sizeBytes }
            // Example: 4,000,000 bytes already attached plus a 1,500,000-byte file gives
            // 5,500,000, over the limit, so the file is dropped.
            if (current + bytes.size > MailRepository.MAX_ATTACHMENTS_BYTES) {
                android.widget.Toast.makeText(this, R.string.composer_attach_too_large, android.widget.Toast.LENGTH_LONG).show()
                statusView.text = getString(R.string.composer_attach_too_large)
                return
            }
            val pendingDir = File(filesDir, "attachments/pending").apply { if (!exists()) mkdirs() }
            val safeName = MailRepository.sanitizeFilename(name)
            // A fresh id prefix keeps two picks with the same name from overwriting each other;
            // the sanitized name is used only on disk, and the record keeps the original display
            // name.
            val pendingFile = File(pendingDir, "${Ids.attachment()}_$safeName")
            pendingFile.writeBytes(bytes)
            pendingAttachments += PendingAttachment(
                filename = name,
                mimeType = mime,
                sizeBytes = bytes.size.toLong(),
                absolutePath = pendingFile.absolutePath
            )
            renderAttachmentChips()
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, R.string.composer_attach_read_error, android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks the provider for OpenableColumns.DISPLAY_NAME. It falls back to the URI's last path
     * segment when there is no cursor, no row or no such column, so the result can still be null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?: return uri.lastPathSegment
        cursor.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) return it.getString(idx)
            }
        }
        return uri.lastPathSegment
    }

    /**
     * Rebuilds the whole chip row on every change and hides it when the list is empty.
     */
    private fun renderAttachmentChips() {
        attachmentsChips.removeAllViews()
        if (pendingAttachments.isEmpty()) {
            attachmentsChips.visibility = View.GONE
            return
        }
        attachmentsChips.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)
        // Iterate over a snapshot copy so removeAttachment mutating the list is safe.
        pendingAttachments.toList().forEach { att ->
            val chip = inflater.inflate(R.layout.item_composer_attachment_chip, attachmentsChips, false)
            chip.findViewById<TextView>(R.id.chipLabel).text =
                getString(R.string.composer_attach_label, att.filename)
            // Each remove button captures its own attachment record, which removeAttachment
            // matches by equality.
            chip.findViewById<View>(R.id.chipRemove).setOnClickListener {
                removeAttachment(att)
            }
            attachmentsChips.addView(chip)
        }
    }

    private fun removeAttachment(att: PendingAttachment) {
        // A repeated tap on an already removed chip returns here without deleting or redrawing
        // anything.
        if (!pendingAttachments.remove(att)) return
        try {
            // Clean up the pending copy; a forwarded message's file stays with it.
            if (att.absolutePath.contains("/attachments/pending/")) File(att.absolutePath).delete()
        } catch (_: Exception) {}
        renderAttachmentChips()
    }

    /**
     * Deletes the listed files the composer owns and then empties the list, so a later onDestroy
     * finds nothing to delete.
     */
    private fun cleanupPendingCopies() {
        // Only the composer's own copies and the draft's earlier files go; a forwarded message's
        // files stay with it.
        pendingAttachments.filter { it.absolutePath.contains("/attachments/pending/") || it.absolutePath.contains("/attachments/$draftId/") }.forEach { att ->
            try { File(att.absolutePath).delete() } catch (_: Exception) {}
        }
        pendingAttachments.clear()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the sender on return to the screen, keeping the current choice when it is still
        // among the identities; it is skipped when onCreate finished early.
        if (::fromLabel.isInitialized) {
            bindFromIdentities(requestedFrom = selectedFrom)
        }
    }

    /** Loads the identities of every connected account for the From picker and selects the sender,
     *  preferring [requestedFrom], then the configured mailbox, then a default identity. */
    private fun bindFromIdentities(requestedFrom: String?) {
        val currentConfig = prefs.load()
        val all = ArrayList<IdentityRow>()
        repo.listAccounts().forEach { account ->
            all += repo.listIdentities(account.id)
        }
        identities = all
        if (identities.isEmpty()) {
            // Fallback used only when no identities were listed across all accounts.
            currentConfig.accountId?.let { identities = repo.listIdentities(it) }
        }
        // Example: a requestedFrom of "bob" has no @, so the configured mailbox is tried instead.
        val pick = requestedFrom?.takeIf { it.contains("@") }
            ?: currentConfig.mailbox.takeIf { it.contains("@") }
        val chosen = when {
            pick != null -> identities.firstOrNull { it.email.equals(pick, ignoreCase = true) }
            else -> null
        } ?: identities.firstOrNull { it.accountId == currentConfig.accountId && it.isDefault }
            ?: identities.firstOrNull { it.isDefault }
            ?: identities.firstOrNull()
        // With no identity chosen, the configured mailbox is shown; if that is also blank, the
        // previous selection is kept.
        selectedFrom = chosen?.email ?: currentConfig.mailbox.ifBlank { selectedFrom }
        selectedAccountId = chosen?.accountId ?: currentConfig.accountId
        fromLabel.text = selectedFrom.ifBlank { "—" }
        val row = findViewById<View>(R.id.rowFrom)
        val chevron = findViewById<TextView>(R.id.fromChevron)
        // The picker is enabled only when there is more than one identity to choose from.
        if (identities.size > 1) {
            chevron.visibility = View.VISIBLE
            row.isClickable = true
            row.setOnClickListener { showFromPicker() }
            fromLabel.contentDescription = getString(R.string.composer_from_tap_hint)
        } else {
            chevron.visibility = View.GONE
            row.setOnClickListener(null)
            row.isClickable = false
            fromLabel.contentDescription = null
        }
    }

    /**
     * Labels each identity with a default badge where it applies and preselects the current sender
     * by email, using index 0 when there is no match. Choosing a row sets sender and account
     * together, so sending uses that account.
     */
    private fun showFromPicker() {
        if (identities.isEmpty()) return
        val labels = identities.map { row ->
            val suffix = if (row.isDefault) " · ${getString(R.string.settings_email_default_badge)}" else ""
            "${row.email}$suffix"
        }.toTypedArray()
        val selectedIndex = identities.indexOfFirst { it.email.equals(selectedFrom, ignoreCase = true) }
            .coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(R.string.composer_pick_from)
            .setSingleChoiceItems(labels, selectedIndex) { dialog, which ->
                val row = identities[which]
                selectedFrom = row.email
                selectedAccountId = row.accountId
                fromLabel.text = selectedFrom
                dialog.dismiss()
            }
            .setNegativeButton(R.string.ai_consent_cancel, null)
            .show()
    }

    /** Back behaves like the close button. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        closeComposer()
    }

    /** Releases the quote WebView and, unless the composer was sent, saved or discarded,
     *  deletes the pending attachment copies it created. */
    override fun onDestroy() {
        // Stops and blanks the WebView before destroying it; failures are ignored because the
        // activity is ending.
        quoteWeb?.let { wv ->
            try {
                wv.stopLoading()
                wv.loadUrl("about:blank")
                wv.destroy()
            } catch (_: Exception) {}
        }
        quoteWeb = null
        // Only paths containing /attachments/pending/ are deleted; other paths in the list are
        // left untouched.
        if (!savedOnClose) {
            pendingAttachments
                .filter { it.absolutePath.contains("/attachments/pending/") }
                .forEach { runCatching { File(it.absolutePath).delete() } }
        }
        super.onDestroy()
    }

    /** Shows the quoted original message in a WebView, or hides the section when there is none. */
    private fun bindQuotedOriginal(quotedId: String?) {
        val section = findViewById<View>(R.id.quoteSection)
        if (quotedId.isNullOrBlank()) {
            section.visibility = View.GONE
            return
        }
        val message = repo.getMessage(quotedId) ?: run {
            section.visibility = View.GONE
            return
        }
        val quoteHtml = MailBodyHtml.quoteHtml(message).orEmpty()
        if (quoteHtml.isBlank()) {
            section.visibility = View.GONE
            return
        }
        // The label reads as a forward when the quoted id is also the forward source, otherwise as
        // a reply.
        val isForward = intent.getStringExtra(EXTRA_FORWARD_FROM_ID) == quotedId
        val label = findViewById<TextView>(R.id.quoteLabel)
        label.text = if (isForward) {
            getString(R.string.composer_quote_forward, message.fromAddr)
        } else {
            getString(R.string.composer_quote_reply)
        }
        val web = findViewById<WebView>(R.id.quoteWeb)
        quoteWeb = web
        section.visibility = View.VISIBLE
        MailHtmlView.configure(web, this)
        web.settings.loadWithOverviewMode = false
        val atts = repo.listAttachments(quotedId)
        // Inline images in the quoted HTML are resolved against the quoted message's stored
        // attachment files before loading.
        val html = MailHtmlView.inlineCidImages(quoteHtml, atts) { att -> repo.attachmentFile(att.storagePath) }
        MailHtmlView.load(web, html, this)
    }

    /** Confirm and discard the current draft (only available when a draft id is set). */
    private fun confirmDiscardDraft() {
        // The id is captured before the dialog opens, so the callback discards the draft that was
        // open when the user was asked. If discardDraft reports that nothing was removed, the
        // screen stays open.
        val currentDraftId = draftId ?: return
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.draft_discard_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.composer_discard) { _, _ ->
                val removed = repo.discardDraft(currentDraftId)
                if (removed) {
                    savedOnClose = true
                    Toast.makeText(this, R.string.draft_discarded, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .show()
    }

    /**
     * Saves a draft only when an account is known and there is a recipient containing @, a
     * non-blank subject or body, or an attachment; otherwise it just closes.
     */
    private fun closeComposer() {
        // Instead of silently discarding, persist a draft so the user can resume.
        val currentConfig = prefs.load()
        val targetAccount = selectedAccountId ?: currentConfig.accountId
        val toList = splitAddrs(findViewById<TextInputEditText>(R.id.inputTo).text?.toString().orEmpty())
        val subject = findViewById<TextInputEditText>(R.id.inputSubject).text?.toString().orEmpty()
        val body = findViewById<TextInputEditText>(R.id.inputBody).text?.toString().orEmpty()
        val hasContent = toList.isNotEmpty() || subject.isNotBlank() || body.isNotBlank() ||
            pendingAttachments.isNotEmpty()
        if (targetAccount != null && hasContent) {
            // A message opened from the outbox leaves it first, so its queued send is cancelled
            // instead of going out with the old content.
            draftId?.let { id -> if (repo.getMessage(id)?.folder == "outbox") repo.moveToFolder(id, "drafts") }
            // A blank sender falls back to the configured mailbox, as in send.
            val from = selectedFrom.ifBlank { currentConfig.mailbox }
            val cc = splitAddrs(findViewById<TextInputEditText>(R.id.inputCc).text?.toString().orEmpty())
            val bcc = splitAddrs(findViewById<TextInputEditText>(R.id.inputBcc).text?.toString().orEmpty())
            val saved = repo.saveDraft(
                accountId = targetAccount,
                from = from,
                to = toList,
                subject = subject,
                bodyText = body,
                cc = cc,
                bcc = bcc,
                existingId = draftId,
                threadId = replyThreadId,
                inReplyTo = replyInReplyTo,
                references = replyReferences,
                attachments = pendingAttachments.toList()
            )
            draftId = saved
            // Prevents onDestroy from deleting the pending copies after a draft save; the draft
            // holds its own copies of the attachments now, so the pending ones go here.
            savedOnClose = true
            cleanupPendingCopies()
            android.widget.Toast.makeText(this, R.string.composer_draft_saved, android.widget.Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    /**
     * Splits on commas and semicolons, trims each piece and keeps only pieces containing @.
     * Example: "a@x; , bob" gives [a@x].
     */
    private fun splitAddrs(raw: String): List<String> =
        raw.split(',', ';').map { it.trim() }.filter { it.contains("@") }

    /**
     * Takes the address before ? from the decoded scheme-specific part, and reads subject, body,
     * cc and bcc from the encoded query so that getQueryParameter decodes them once.
     */
    private fun applyMailto(intent: Intent) {
        val data = intent.data ?: return
        if (data.scheme != "mailto") return
        val ssp = data.schemeSpecificPart.orEmpty()
        val user = ssp.substringBefore('?')
        if (user.contains("@")) {
            if (findViewById<TextInputEditText>(R.id.inputTo).text.isNullOrBlank()) {
                findViewById<TextInputEditText>(R.id.inputTo).setText(user)
            }
        }
        // mailto URIs are opaque, so read the query from the encoded scheme-specific part.
        val query = Uri.parse("?" + data.encodedSchemeSpecificPart.orEmpty().substringAfter('?', ""))
        query.getQueryParameter("subject")?.let { findViewById<TextInputEditText>(R.id.inputSubject).setText(it) }
        query.getQueryParameter("body")?.let { findViewById<TextInputEditText>(R.id.inputBody).setText(it) }
        query.getQueryParameter("cc")?.let { findViewById<TextInputEditText>(R.id.inputCc).setText(it) }
        query.getQueryParameter("bcc")?.let { findViewById<TextInputEditText>(R.id.inputBcc).setText(it) }
    }
}
