/*
 * Opens messages in ReaderActivity through the message_id extra and checks the body view, the
 * reply and forward actions that start ComposerActivity, and the moves to spam and trash. The
 * second test follows attachments from the reader into AttachmentViewerActivity. That viewer shows
 * text inline, offers an external chooser for a binary, and shows the unsupported string for a
 * damaged PDF or audio that fails to play. setUp registers an account for every test, and messages
 * are seeded through receive.
 */
package mail.shipbox.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.IOException
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.ui.AttachmentViewerActivity
import mail.shipbox.app.ui.ComposerActivity
import mail.shipbox.app.ui.ReaderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource

/** J8 (reading a message) and J9 (the attachment viewer). */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * Declared with a getter, so every access builds a fresh MailRepository over the current
     * TestEnv.app.
     */
    private val repo get() = MailRepository(TestEnv.app)

    /** HTML with two attachments: a text file the viewer shows and a binary it cannot show. */
    private val report = """
        |--b1
        |Content-Type: text/html; charset=utf-8
        |
        |<p>Segue o <b>relatório</b> do mês.</p>
        |--b1
        |Content-Type: text/plain; charset=utf-8; name="notas.txt"
        |Content-Disposition: attachment; filename="notas.txt"
        |
        |Notas da reunião: aprovar o orçamento.
        |--b1
        |Content-Type: application/octet-stream; name="dados.bin"
        |Content-Disposition: attachment; filename="dados.bin"
        |Content-Transfer-Encoding: base64
        |
        |AAECAwQFBgc=
        |--b1--
    """.trimMargin().replace("\n", "\r\n")

    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.register()
    }

    @After fun tearDown() = TestEnv.tearDown()

    private fun read(id: String) = open<ReaderActivity>(Intent(TestEnv.app, ReaderActivity::class.java).putExtra("message_id", id))

    @Test
    fun readerShowsTextAndHtmlMailAndRepliesForwardsMarksSpamAndDeletes() {
        val lunch = receive("Almoço amanhã", "Podemos almoçar às 12h?")
        val plain = read(lunch)
        // A plain-text body is also shown through the WebView, wrapped in a paragraph, and opening
        // the message marks it read.
        assertTrue(shadowOf(plain.findViewById<WebView>(R.id.bodyWeb)).lastLoadDataWithBaseURL.data.contains("<p>Podemos almoçar às 12h?</p>"))
        assertTrue(repo.getMessage(lunch)!!.isRead)
        plain.findViewById<View>(R.id.btnReply).performClick()
        plain.findViewById<View>(R.id.btnForward).performClick()
        // Each click starts one activity, so started yields the reply intent first and the forward
        // intent second.
        val (reply, forward) = started()
        assertEquals(ComposerActivity::class.java.name, reply.component!!.className)
        // Reply prefills the sender and prefixes Re:; forward prefixes Enc: and passes the
        // original's id.
        assertEquals("ana@fora.example", reply.getStringExtra("reply_to"))
        assertEquals("Re: Almoço amanhã", reply.getStringExtra("subject"))
        assertEquals("Enc: Almoço amanhã", forward.getStringExtra("subject"))
        assertEquals(lunch, forward.getStringExtra("forward_from_id"))
        plain.findViewById<View>(R.id.btnMore).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with the spam item instead of tapping a shown
        // menu.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_mark_spam))
        assertEquals("spam", repo.getMessage(lunch)!!.folder)
        // Marking the message as spam moves it and closes the reader.
        assertTrue(plain.isFinishing)

        val monthly = receive("Relatório", report, "multipart/mixed; boundary=\"b1\"")
        val html = read(monthly)
        val web = html.findViewById<WebView>(R.id.bodyWeb)
        assertEquals(View.VISIBLE, web.visibility)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("<b>relatório</b>"))
        // Both attachments get a row, including the binary that the viewer cannot show.
        assertEquals(2, html.findViewById<ViewGroup>(R.id.attachmentsList).childCount)
        html.findViewById<View>(R.id.btnToolbarDelete).performClick()
        assertEquals("trash", repo.getMessage(monthly)!!.folder)
    }

    @Test
    fun attachmentsOpenInTheViewerOrWithAnotherApp() {
        read(receive("Relatório", report, "multipart/mixed; boundary=\"b1\""))
        press("notas.txt")
        val text = open<AttachmentViewerActivity>(started().single())
        // The text attachment appears in the viewer as its decoded content.
        assertEquals("Notas da reunião: aprovar o orçamento.", textOf(text.findViewById(R.id.viewerContainer)).trim())

        press("dados.bin")
        val binary = open<AttachmentViewerActivity>(started().single())
        assertEquals("dados.bin", binary.findViewById<TextView>(R.id.fileName).text.toString())
        // External open wraps an ACTION_VIEW in a chooser, using a content URI from the app's
        // FileProvider under attachments, with read permission granted.
        binary.findViewById<View>(R.id.btnOpenExternal).performClick()
        val chooser = started().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().startsWith("content://mail.shipbox.app.fileprovider/attachments/"))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // A damaged PDF, and audio the player cannot read, get the unsupported message.
        val files = read(receive("Arquivos", """
            |--b2
            |Content-Type: application/pdf; name="fatura.pdf"
            |Content-Disposition: attachment; filename="fatura.pdf"
            |
            |isto nao e um pdf
            |--b2
            |Content-Type: audio/mpeg; name="recado.mp3"
            |Content-Disposition: attachment; filename="recado.mp3"
            |Content-Transfer-Encoding: base64
            |
            |AAECAwQFBgc=
            |--b2--
        """.trimMargin().replace("\n", "\r\n"), "multipart/mixed; boundary=\"b2\""))
        // The expected text is read from resources, so the checks follow the string's current
        // wording.
        val unsupported = files.getString(R.string.attachment_unsupported)
        press("fatura.pdf")
        // The PDF part holds plain text, so it cannot be rendered and the viewer shows the
        // unsupported message.
        assertEquals(unsupported, textOf(open<AttachmentViewerActivity>(started().single()).findViewById(R.id.viewerContainer)))
        press("recado.mp3")
        val audio = open<AttachmentViewerActivity>(started().single())
        val recording = repo.listAttachments(files.intent.getStringExtra("message_id")!!).single { it.filename == "recado.mp3" }
        // ShadowMediaPlayer is set to throw for this file's path, so starting playback fails as it
        // would for a corrupt recording.
        ShadowMediaPlayer.addException(DataSource.toDataSource(repo.attachmentFile(recording.storagePath).absolutePath), IOException("corrompido"))
        // Tapping the container's first child starts playback. After the failure, the container
        // shows the unsupported message.
        audio.findViewById<ViewGroup>(R.id.viewerContainer).getChildAt(0).performClick()
        assertEquals(unsupported, textOf(audio.findViewById(R.id.viewerContainer)))
    }
}
