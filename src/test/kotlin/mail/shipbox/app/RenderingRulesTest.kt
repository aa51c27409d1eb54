/*
 * Stores mail through the shared receive helper, which hands raw MIME to
 * MailRepository.storeInbound, then checks what the list snippet and the reader's HTML make of it.
 * The snippet cases are a reply with a quoted part, a forward, and HTML with entities and a
 * script. The reader cases are Markdown in a plain-text body and a multipart/related HTML body
 * whose cid image is inlined from the stored attachment. setUp registers an account because
 * receive reads the account id and mailbox from saved preferences.
 */
package mail.shipbox.app

import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.ui.MailHtmlView
import mail.shipbox.app.util.HtmlMailChrome
import mail.shipbox.app.util.MailBodyHtml
import mail.shipbox.app.util.MarkdownHtml
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the list preview (snippet) and of the reader's HTML, on mail stored by the inbound path. */
@RunWith(RobolectricTestRunner::class)
class RenderingRulesTest {
    private val repo get() = MailRepository(TestEnv.app)

    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.register()
    }

    @After fun tearDown() = TestEnv.tearDown()

    private fun snippetOf(id: String) = repo.getMessage(id)!!.snippet

    @Test
    fun previewShowsOnlyTheSendersOwnNoteAsOneLineOfText() {
        val reply = receive(
            "Re: Orçamento",
            "Pode ser amanhã às 10h.\r\n\r\nEm seg., 1 de dez. de 2025 às 09:00, Ana <ana@fora.example> escreveu:\r\n> Que tal uma reunião?",
        )
        // Only the text before the attribution line is kept; the attribution and the quoted line
        // are dropped.
        assertEquals("Pode ser amanhã às 10h.", snippetOf(reply))
        val forward = receive(
            "Enc: Orçamento",
            "Veja abaixo.\r\n---------- Forwarded message ---------\r\nFrom: Ana <ana@fora.example>\r\nSubject: Orçamento\r\n\r\nValor total",
        )
        // The forward separator ends the snippet, so the forwarded headers and body are left out.
        assertEquals("Veja abaixo.", snippetOf(forward))
        val html = receive(
            "Oferta",
            "<p>Preço&nbsp;especial &amp; <b>frete</b> grátis</p><script>track()</script>",
            "text/html; charset=utf-8",
        )
        // &nbsp; becomes a plain space and &amp; becomes &. Tags are removed, and the script's
        // content does not appear.
        assertEquals("Preço especial & frete grátis", snippetOf(html))
    }

    @Test
    fun readerRendersMarkdownTextAndEmbedsInlineImagesOfRichHtml() {
        val list = receive("Lista", "**Urgente**\r\n\r\n- pão\r\n- café")
        assertEquals(
            "<p><strong>Urgente</strong></p><ul><li>pão</li><li>café</li></ul>",
            MailBodyHtml.displayHtml(repo.getMessage(list)!!),
        )
        // Markers written as "1)" are rewritten to the "1." form; the rest of each line stays as
        // it was.
        assertEquals("1. Responder cedo\n2. Assinar como Ana", MarkdownHtml.canonicalizePersonalization("1) Responder cedo\n2) Assinar como Ana"))

        val logo = receive(
            "Logo",
            """
            |--r1
            |Content-Type: text/html; charset=utf-8
            |
            |<div><img src="cid:logo@fora.example"> Bem-vindo</div>
            |--r1
            |Content-Type: image/png; name="logo.png"
            |Content-ID: <logo@fora.example>
            |Content-Transfer-Encoding: base64
            |
            |iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==
            |--r1--
            """.trimMargin().replace("\n", "\r\n"),
            "multipart/related; boundary=\"r1\"",
        )
        // The stored body keeps its cid: reference; inlining is a separate step.
        val html = MailBodyHtml.displayHtml(repo.getMessage(logo)!!)
        assertTrue(html, html.contains("""<img src="cid:logo@fora.example">"""))
        // The lambda maps each attachment to its file on disk, which is where the image bytes for
        // the data: URI come from.
        val shown = MailHtmlView.inlineCidImages(html, repo.listAttachments(logo)) { repo.attachmentFile(it.storagePath) }
        assertTrue(shown, shown.contains("""<img src="data:image/png;base64,iVBORw0KGgo"""))
        // The inlined HTML, once wrapped in the mail chrome, must be recognised as responsive.
        assertTrue(HtmlMailChrome.isResponsive(HtmlMailChrome.wrap(shown)))
    }
}
