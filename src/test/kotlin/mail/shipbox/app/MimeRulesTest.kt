/*
 * Checks MimeParse and MailRepository's MIME building directly on raw bytes. One fixture parses a
 * nested multipart with encoded headers, one round-trips a built message, and one matches a
 * delivery report to a message sent through the outbox. The crlf helper converts the indented
 * fixtures to CRLF line endings, so they read as plain text but reach the parser in wire format.
 * The delivery test needs a registered account and a sent job, set up in order: enqueue, build the
 * MIME, mark sent, then read back the Message-ID header that the report cites.
 */
package mail.shipbox.app

import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.util.MimeParse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MIME parsing: headers, encodings, parts and attachments, and delivery reports (late bounces). */
@RunWith(RobolectricTestRunner::class)
class MimeRulesTest {
    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    /**
     * trimIndent first strips the common leading indent, then every LF becomes CRLF. A fixture
     * therefore must not carry its own CR characters.
     */
    private fun crlf(text: String) = text.trimIndent().replace("\n", "\r\n").toByteArray()

    @Test fun mime_encodedHeadersPartsAndAttachmentsAreRead() {
        // Nesting is an alternative part inside mixed, followed by three attachments. The first is
        // named by filename, the second by name with a bare attachment disposition, and the third
        // by filename with an inline disposition.
        val parsed = MimeParse.parse(crlf("""
            From: =?UTF-8?B?Sm/Do28=?= <joao@fora.example>
            To: Ana <ana@alpha.example>, bia@alpha.example
            Cc: caio@alpha.example
            Subject: =?UTF-8?Q?Reuni=C3=A3o_amanh=C3=A3?=
            Message-ID: <m1@fora.example>
            MIME-Version: 1.0
            Content-Type: multipart/mixed; boundary="b1"

            --b1
            Content-Type: multipart/alternative; boundary="b2"

            --b2
            Content-Type: text/plain; charset=utf-8
            Content-Transfer-Encoding: quoted-printable

            Primeira linha com acentua=C3=A7=C3=A3o
            Segunda linha
            --b2
            Content-Type: text/html; charset=utf-8

            <p>Primeira linha</p>
            --b2--
            --b1
            Content-Type: application/pdf; name="ata.pdf"
            Content-Disposition: attachment; filename="ata.pdf"
            Content-Transfer-Encoding: base64

            JVBERi0xLjQK
            --b1
            Content-Type: text/plain; charset=utf-8; name="notas.txt"
            Content-Disposition: attachment

            Notas da reunião
            --b1
            Content-Type: text/csv; name="contas.csv"
            Content-Disposition: inline; filename="contas.csv"

            conta;valor
            --b1--
        """))
        // The encoded-word display name is decoded and the angle address is kept. The Subject uses
        // the Q form, where an underscore stands for a space.
        assertEquals("João <joao@fora.example>", parsed.from)
        assertEquals("Reunião amanhã", parsed.subject)
        // To has one named address and one bare address, so it counts 2.
        assertEquals(2, parsed.to.size)
        assertEquals(listOf("caio@alpha.example"), parsed.cc)
        assertEquals("<m1@fora.example>", parsed.messageId)
        // bodyText is the decoded quoted-printable plain part, and the html alternative is kept
        // separately in bodyHtml. trim drops the line break left before the boundary.
        assertEquals(listOf("Primeira linha com acentuação", "Segunda linha"), parsed.bodyText.trim().lines())
        assertTrue(parsed.bodyHtml!!.contains("<p>Primeira linha</p>"))
        // All three parts count as attachments, in document order, including the text/plain one
        // and the inline csv.
        assertEquals(listOf("ata.pdf", "notas.txt", "contas.csv"), parsed.attachments.map { it.filename })
        val pdf = parsed.attachments.first()
        // The base64 body is decoded to bytes and compared with the bytes of the expected string.
        assertArrayEquals("%PDF-1.4\n".toByteArray(), pdf.bytes)
    }

    @Test fun mime_builtMessageParsesBackWithItsRecipients() {
        // The arguments are sender, To, Cc, Bcc, subject and body, followed by a fixed Message-ID.
        val raw = MailRepository.buildMime("ana@alpha.example", listOf("bia@fora.example"), listOf("caio@fora.example"), listOf("oculto@fora.example"),
            "Preço & prazo", "Linha 1\nLinha 2", messageId = "<b1@alpha.example>")
        val parsed = MimeParse.parse(raw)
        assertEquals(listOf("bia@fora.example"), parsed.to)
        assertEquals(listOf("caio@fora.example"), parsed.cc)
        // The Bcc address is passed to buildMime but must not appear anywhere in the raw bytes.
        assertTrue("Bcc must not travel in the headers", !String(raw).contains("oculto@fora.example"))
        // A subject with a non-ASCII letter and an ampersand survives encoding and parsing
        // unchanged.
        assertEquals("Preço & prazo", parsed.subject)
        assertEquals(listOf("Linha 1", "Linha 2"), parsed.bodyText.trim().lines())
    }

    @Test fun mime_deliveryReportIsMatchedToTheSentMessageAsLateBounce() {
        val accountId = TestEnv.register().accountId!!
        val repo = MailRepository(TestEnv.app)
        val jobId = repo.enqueueOutbound(accountId, "contato@alpha.example", listOf("sumiu@fora.example"), "Proposta", "Segue")
        val job = repo.listPendingOutbox().single { it.id == jobId }
        // The outbound MIME is built before marking the job sent, so the stored message has a
        // Message-ID header to read back.
        repo.ensureOutboundMime(job.draftMessageId!!)
        repo.markOutboxSent(jobId, job.draftMessageId)
        val sentId = repo.getMessage(job.draftMessageId!!)!!.messageIdHeader!!
        val report = crlf("""
            From: MAILER-DAEMON@fora.example
            To: contato@alpha.example
            Subject: Undelivered Mail Returned to Sender
            MIME-Version: 1.0
            Content-Type: multipart/report; report-type=delivery-status; boundary="r"

            --r
            Content-Type: text/plain

            Nao entregue.
            --r
            Content-Type: message/delivery-status

            Reporting-MTA: dns; mx.fora.example
            Original-Message-ID: $sentId

            Final-Recipient: rfc822; sumiu@fora.example
            Action: failed
            Status: 5.1.1
            Diagnostic-Code: smtp; 550 5.1.1 user unknown
            --r--
        """)
        // The failed recipient comes from Final-Recipient in the delivery-status part.
        assertEquals(listOf("sumiu@fora.example"), MimeParse.parseFailureReport(report)!!.failedRecipients)
        // storeInbound links the report to the sent draft through its Original-Message-ID and
        // exposes the link as lateBounce.
        val stored = repo.storeInbound(accountId, repo.defaultIdentityId(accountId)!!, "dlv_dsn", "MAILER-DAEMON@fora.example",
            listOf("contato@alpha.example"), report, MailRepository.sha256Hex(report), null)
        assertEquals(job.draftMessageId, stored.lateBounce!!.sentMessageId)
        assertEquals(listOf("sumiu@fora.example"), stored.lateBounce!!.recipients)
        // A plain message with no report part gives null.
        assertNull(MimeParse.parseFailureReport(crlf("From: a@b.example\nSubject: oi\n\ncorpo")))

        // Without Original-Message-ID, the returned message part names the original.
        val withOriginal = crlf("""
            From: MAILER-DAEMON@fora.example
            MIME-Version: 1.0
            Content-Type: multipart/report; report-type=delivery-status; boundary="r"

            --r
            Content-Type: message/delivery-status

            Reporting-MTA: dns; mx.fora.example

            Final-Recipient: rfc822; sumiu@fora.example
            Action: failed
            --r
            Content-Type: message/rfc822

            From: contato@alpha.example
            Message-ID: $sentId
            Subject: Proposta

            Segue
            --r--
        """)
        // With no Original-Message-ID in the status part, the id is taken from the Message-ID
        // header of the returned message/rfc822 part.
        assertEquals(sentId, MimeParse.parseFailureReport(withOriginal)!!.originalMessageId)
    }
}
