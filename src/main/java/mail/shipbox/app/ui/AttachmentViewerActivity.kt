/*
 * Shows one stored mail attachment inside the app, picking a renderer from its MIME type and
 * file-name extension. onCreate reads a message id and an attachment id from the launching intent,
 * finds the row through MailRepository, resolves its file, fills the header and calls render. Each
 * renderer adds its views to the single container, and showMessage clears that container first, so
 * an error message replaces whatever a renderer had added. The audio player is the only state kept
 * between calls and is released in onDestroy.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import mail.shipbox.app.R
import mail.shipbox.app.data.AttachmentRow
import mail.shipbox.app.data.MailRepository

class AttachmentViewerActivity : AppCompatActivity() {
    private lateinit var repo: MailRepository
    private lateinit var container: FrameLayout
    /**
     * attachment and file are assigned in onCreate before render or openExternal can run, so every
     * renderer may read them without checks.
     */
    private lateinit var attachment: AttachmentRow
    private lateinit var file: File
    /**
     * Stays null until the first successful audio tap, then is reused until onDestroy releases and
     * clears it.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_viewer)
        SafeArea.apply(this)
        repo = MailRepository(this)
        container = findViewById(R.id.viewerContainer)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // A missing extra becomes an empty string and is compared like any id; if no attachment of
        // that message matches, the activity finishes without showing anything.
        val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID).orEmpty()
        val attachmentId = intent.getStringExtra(EXTRA_ATTACHMENT_ID).orEmpty()
        val found = repo.listAttachments(messageId).firstOrNull { it.id == attachmentId }
        if (found == null) { finish(); return }
        attachment = found
        file = repo.attachmentFile(attachment.storagePath)
        // When the stored file is gone, only the missing message is shown: the header and the
        // open-external listener are never set up.
        if (!file.isFile) {
            showMessage(getString(R.string.reader_attachment_missing))
            return
        }
        // The fallback name has no dot, so a nameless attachment yields an empty extension in
        // render and is routed by MIME type alone.
        val name = (attachment.filename ?: "").ifBlank { "anexo" }
        findViewById<TextView>(R.id.fileName).text = name
        findViewById<TextView>(R.id.fileMeta).text = getString(
            R.string.attachment_meta,
            attachment.mimeType ?: "application/octet-stream",
            MailRepository.formatSize(attachment.sizeBytes)
        )
        findViewById<View>(R.id.btnOpenExternal).setOnClickListener { openExternal() }
        render(name)
    }

    private fun render(name: String) {
        // A null MIME type becomes "", which matches no prefix, so only the extension can choose:
        // a null type with the name "notes.txt" goes to text.
        val mime = (attachment.mimeType ?: "").lowercase(Locale.ROOT)
        // "report" gives "" and "backup.tar.gz" gives "gz".
        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Branch order decides ties: a name ending in .pdf wins over any MIME type, and a MIME
        // prefix wins over text or office extensions, so video/mp4 named "clip.txt" plays as
        // video.
        when {
            mime == "application/pdf" || extension == "pdf" -> renderPdf()
            mime.startsWith("image/") -> renderImage()
            mime.startsWith("video/") -> renderVideo()
            mime.startsWith("audio/") -> renderAudio()
            mime.startsWith("text/") || extension in TEXT_EXTENSIONS -> renderText(file.readTextLimited())
            extension in OFFICE_EXTENSIONS -> renderOfficePreview(extension)
            else -> showUnsupported()
        }
    }

    private fun renderText(text: String) {
        val scroll = ScrollView(this)
        val view = TextView(this).apply {
            setText(text); setTextIsSelectable(true)
            setTextColor(getColor(R.color.coffee_text)); textSize = 14f
            typeface = Typeface.MONOSPACE; setPadding(dp(6), dp(6), dp(6), dp(24))
        }
        scroll.addView(view)
        container.addView(scroll, matchParent())
    }

    private fun renderImage() {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: run { showUnsupported(); return }
        val scroll = ScrollView(this)
        val image = ImageView(this).apply {
            setImageBitmap(bitmap); adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER
        }
        scroll.addView(image)
        container.addView(scroll, matchParent())
    }

    private fun renderVideo() {
        val video = VideoView(this).apply {
            setVideoPath(file.absolutePath)
            setOnPreparedListener { it.isLooping = false }
            // Returning true marks the error as handled; showMessage then replaces the VideoView
            // with the unsupported text.
            setOnErrorListener { _, _, _ -> showUnsupported(); true }
        }
        container.addView(video, matchParent()); video.start()
    }

    private fun renderAudio() {
        val button = Button(this).apply {
            text = getString(R.string.attachment_play)
            setOnClickListener {
                val player = mediaPlayer
                if (player?.isPlaying == true) {
                    player.pause(); text = getString(R.string.attachment_play)
                } else {
                    // The player is created and prepared synchronously on the first tap, reused
                    // after a pause, and released in onDestroy. One that cannot prepare the file is
                    // released at once and the unsupported message shown.
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer().apply {
                            // The return leaves the click lambda before the assignment, so
                            // mediaPlayer stays null for the failed player.
                            try { setDataSource(file.absolutePath); prepare() } catch (e: Exception) { release(); showUnsupported(); return@setOnClickListener }
                        }
                    }
                    mediaPlayer?.start(); text = getString(R.string.attachment_pause)
                }
            }
        }
        container.addView(button, centered())
    }

    private fun renderPdf() {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // A damaged, protected or non-PDF file fails here and gets the unsupported message.
        val renderer = try { PdfRenderer(descriptor) } catch (e: Exception) { descriptor.close(); showUnsupported(); return }
        val scroll = ScrollView(this)
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Example: a 1080 px screen at density 3 gives 1080 - 108 = 972 px, and the width never
        // drops below 240 px.
        val targetWidth = (resources.displayMetrics.widthPixels - dp(36)).coerceAtLeast(240)
        for (index in 0 until renderer.pageCount) {
            val page = renderer.openPage(index)
            // Height follows the page aspect ratio: a 612 by 792 page at 972 px gives scale 1.588
            // and a height of 1257 px.
            val scale = targetWidth.toFloat() / page.width
            val bitmap = Bitmap.createBitmap(
                targetWidth,
                (page.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            // The renderer only paints page content, so the bitmap is filled opaque white first;
            // otherwise unpainted areas would stay transparent.
            bitmap.eraseColor(0xFFFFFFFF.toInt())
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // PdfRenderer allows one open page at a time, so each page is closed before the next
            // openPage call.
            page.close()
            pages.addView(ImageView(this).apply {
                setImageBitmap(bitmap); adjustViewBounds = true
                contentDescription = getString(R.string.attachment_pdf_page, index + 1)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) })
        }
        renderer.close(); descriptor.close(); scroll.addView(pages)
        container.addView(scroll, matchParent())
    }

    private fun renderOfficePreview(extension: String) {
        val text = officeTextPreview(extension)
        if (text.isBlank()) showUnsupported() else renderText(text)
    }

    private fun officeTextPreview(extension: String): String {
        // Entries are chosen by fixed paths inside the zip; any other extension gets no targets
        // and so an empty preview.
        val targets = when (extension) {
            "docx" -> listOf("word/document.xml")
            "xlsx" -> listOf("xl/sharedStrings.xml")
            "pptx" -> listOf("ppt/slides/slide1.xml")
            else -> emptyList()
        }
        // Any read or zip failure returns "", which renderOfficePreview turns into the unsupported
        // message.
        return try {
            ZipInputStream(file.inputStream()).use { zip ->
                val parts = ArrayList<String>()
                // A single 2 MiB budget is shared by all matched entries: if the first slide takes
                // 1.5 MiB, the rest share 0.5 MiB, and once it reaches zero later entries are
                // skipped.
                var remaining = 2_097_152
                var entry = zip.nextEntry
                while (entry != null) {
                    // For pptx every entry under the slide prefix is read, appended in archive
                    // order rather than slide-number order.
                    if (remaining > 0 && (entry.name in targets || (extension == "pptx" && entry.name.startsWith("ppt/slides/slide")))) {
                        val bytes = zip.readNBytes(remaining)
                        remaining -= bytes.size
                        parts.add(bytes.toString(Charsets.UTF_8))
                    }
                    entry = zip.nextEntry
                }
                // Each entry is converted on its own and the results are separated by a blank
                // line.
                parts.joinToString("\n\n") { xmlToText(it) }
            }
        } catch (e: Exception) { "" }
    }

    /**
     * Order matters: closing w:t and a:t tags become newlines before every other tag becomes a
     * space, and "&amp;" is unescaped last so "&amp;lt;" stays "&lt;". The final collapse touches
     * only spaces and tabs, so those newlines survive.
     */
    private fun xmlToText(xml: String): String = xml
        .replace(Regex("<w:t[^>]*>"), "").replace(Regex("</w:t>"), "\n")
        .replace(Regex("<a:t[^>]*>"), "").replace(Regex("</a:t>"), "\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        .replace(Regex("[ \\t]+"), " ").trim()

    private fun showUnsupported() {
        // The open-external button is revealed only here; its listener was attached in onCreate.
        findViewById<View>(R.id.btnOpenExternal).visibility = View.VISIBLE
        showMessage(getString(R.string.attachment_unsupported))
    }

    private fun showMessage(message: String) {
        container.removeAllViews()
        container.addView(TextView(this).apply {
            text = message; setTextColor(getColor(R.color.coffee_text_muted))
            textSize = 14f; gravity = Gravity.CENTER
        }, matchParent())
    }

    private fun openExternal() {
        try {
            // The authority must match a FileProvider declared for this package; getUriForFile
            // throws for a file outside its configured paths, which lands in the catch below.
            val authority = "$packageName.fileprovider"
            val uri = FileProvider.getUriForFile(this, authority, file)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).apply {
                // Without a MIME type the wildcard lets the chooser offer any viewer.
                setDataAndType(uri, attachment.mimeType ?: "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, attachment.filename))
        } catch (e: Exception) { showMessage(getString(R.string.reader_open_fail)) }
    }

    private fun matchParent() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    private fun centered() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER }
    /**
     * The result is truncated toward zero: 6 dp at density 2.75 gives 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * The player is released before the superclass runs its own teardown.
     */
    override fun onDestroy() { mediaPlayer?.release(); mediaPlayer = null; super.onDestroy() }

    // Files over 2 MiB are shown truncated to their first 2 MiB.
    private fun File.readTextLimited(): String {
        if (length() > 2_097_152L) {
            val head = FileInputStream(this).use { it.readNBytes(2_097_152) }
            return head.toString(Charsets.UTF_8) + "\n\n[Arquivo truncado para visualiza\u00e7\u00e3o]"
        }
        // Files of 2 MiB or less are read whole.
        return readText(Charsets.UTF_8)
    }

    companion object {
        /**
         * Callers must put both ids as string extras under these keys.
         */
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_ATTACHMENT_ID = "attachment_id"
        /**
         * Consulted only after the MIME prefixes fail to match.
         */
        private val TEXT_EXTENSIONS = setOf("txt", "xml", "json", "csv", "md", "log", "eml")
        private val OFFICE_EXTENSIONS = setOf("docx", "xlsx", "pptx")
    }
}
