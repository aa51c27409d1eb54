/*
 * Exercises sending end to end against StandInServer. The composer queues a message in the outbox
 * folder, OutboxWorker.drainNow submits due jobs, and a later drain, after the relay reports
 * delivery, marks the job sent. The draft test goes the other way: it saves on close, reopens by
 * id, and checks that a permanent failure leaves the job failed with its SMTP code and a toast.
 * The last test calls the repository's outbox state changes directly, in the order a worker would:
 * claim, fail, back off, retry, then fail permanently. Tests share only TestEnv, which is reset in
 * setUp.
 */
package mail.shipbox.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.time.Duration
import java.time.Instant
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.ui.ComposerActivity
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.worker.OutboxWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/** J10 (compose, send, relay delivery, status) and J11 (drafts, outbox jobs, recipient correction, failure notice), with the outbox rules. */
@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val repo get() = MailRepository(TestEnv.app)

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    /** The worker's own immediate entry, off the main thread as its callers run it. */
    private fun drain() = TestEnv.offMain { OutboxWorker.drainNow(TestEnv.app) }

    private fun composer(intent: Intent = Intent(TestEnv.app, ComposerActivity::class.java)) =
        Robolectric.buildActivity(ComposerActivity::class.java, intent).setup().get()

    private fun ComposerActivity.type(id: Int, text: String) = findViewById<TextInputEditText>(id).setText(text)

    /**
     * Lists one folder of the account's default identity. The two-account tests use this to look
     * into each mailbox separately.
     */
    private fun folder(accountId: String, name: String) = repo.listMessages(accountId, repo.defaultIdentityId(accountId)!!, name)

    /**
     * Fills To, subject and a fixed body, then presses the bottom send button. The returned
     * activity lets callers check whether it finished.
     */
    private fun send(to: String, subject: String): ComposerActivity = composer().apply {
        type(R.id.inputTo, to)
        type(R.id.inputSubject, subject)
        type(R.id.inputBody, "Segue o relatório.")
        findViewById<MaterialButton>(R.id.btnSendBottom).performClick()
    }

    /**
     * Reads the distinct recipient_id values logged for one submission straight from
     * mail_delivery_events.
     */
    private fun recipientIds(jobId: String): Set<String> =
        AppDatabase.get(TestEnv.app).readableDatabase
            .rawQuery("SELECT DISTINCT recipient_id FROM mail_delivery_events WHERE submission_id=?", arrayOf(jobId))
            .use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    @Test fun j10_mailSentFromOneMailboxArrivesAtAnotherAndJobEndsSent() {
        val alpha = TestEnv.register("alpha.example").accountId!!
        val beta = TestEnv.register("beta.example", addAccount = true).accountId!!
        TestEnv.runServices(MailPresenceService::class.java)
        // Alpha must be online at the relay before sending, so the message can arrive there.
        TestEnv.waitUntil("alpha online") { StandInServer.relay.isOnline("contato@alpha.example") }

        // The account added last, beta, is the sender. Sending finishes the composer and schedules
        // one shipbox-outbox work item.
        assertTrue(send("contato@alpha.example", "Relatório").isFinishing)
        assertEquals(1, TestEnv.work("shipbox-outbox").size)
        val sent = folder(beta, "outbox").single()
        val job = repo.getOutboxJobForMessage(sent.id)!!
        // The first drain submits the job while its delivery outcome is still unknown.
        drain()

        TestEnv.waitUntil("arrives at alpha") { folder(alpha, "inbox").any { it.subject == "Relatório" } }
        TestEnv.waitUntil("relay reports delivery") { StandInServer.relay.submission(job.id)?.recipients?.single()?.state == "accepted_by_mx" }
        // The second drain, after the relay reports accepted_by_mx, moves the job to sent and the
        // message to the sent folder.
        drain()
        assertEquals("sent", repo.getOutboxJobForMessage(sent.id)!!.state)
        assertEquals("sent", repo.getMessage(sent.id)!!.folder)
        // With one recipient, the delivery events name a single recipient id, however many events
        // were logged.
        assertEquals(1, recipientIds(job.id).size)

        // A forwarded attachment goes out with the forward and stays with the original.
        val original = receive("Contrato", "--f\r\nContent-Type: text/plain\r\n\r\nSegue.\r\n--f\r\nContent-Type: application/octet-stream; name=\"c.bin\"\r\n" +
            "Content-Disposition: attachment; filename=\"c.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n--f--", "multipart/mixed; boundary=\"f\"")
        // Forwarding by EXTRA_FORWARD_FROM_ID carries the original's attachment even though no
        // body is typed.
        composer(Intent(TestEnv.app, ComposerActivity::class.java).putExtra(ComposerActivity.EXTRA_FORWARD_FROM_ID, original)).apply {
            type(R.id.inputTo, "contato@alpha.example")
            type(R.id.inputSubject, "Enc: Contrato")
            findViewById<MaterialButton>(R.id.btnSendBottom).performClick()
        }
        assertEquals(listOf("c.bin"), repo.listAttachments(folder(beta, "outbox").single().id).map { it.filename })
        // Every attachment file of the original still exists on disk after the forward.
        assertTrue(repo.listAttachments(original).all { repo.attachmentFile(it.storagePath).isFile })
    }

    @Test fun j11_draftIsSavedReopenedSentAndItsFailureNoticed() {
        val account = TestEnv.register().accountId!!
        composer().apply {
            type(R.id.inputTo, "ninguem@alpha.example")
            type(R.id.inputSubject, "Rascunho")
            // The attach button starts an activity for result. The test answers that pending
            // intent with a file URI, as a picker would.
            findViewById<MaterialButton>(R.id.btnAttach).performClick()
            val file = File(TestEnv.app.cacheDir, "lista.txt").apply { writeText("café, pão") }
            shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // Closing without sending saves the message to drafts together with its attachment.
            findViewById<MaterialButton>(R.id.btnClose).performClick()
        }
        val draft = folder(account, "drafts").single()
        assertEquals(listOf("lista.txt"), repo.listAttachments(draft.id).map { it.filename })
        val reopened = composer(Intent(TestEnv.app, ComposerActivity::class.java).putExtra(ComposerActivity.EXTRA_DRAFT_ID, draft.id))
        assertEquals("Rascunho", reopened.findViewById<TextInputEditText>(R.id.inputSubject).text.toString())
        reopened.findViewById<MaterialButton>(R.id.btnSendBottom).performClick()

        // Sending to this address ends with the job failed, SMTP code 550, and the draft's
        // attachment kept.
        drain()
        val job = repo.getOutboxJobForMessage(draft.id)!!
        assertEquals("failed", job.state)
        assertEquals(1, repo.listAttachments(draft.id).size)
        assertEquals(550, job.lastSmtpCode)
        // idle lets the failure toast post before it is read. The expected text combines the
        // subject with the job's last error.
        TestEnv.idle()
        assertEquals(TestEnv.app.getString(R.string.outbox_dead_letter_notice, "Rascunho", job.lastError), ShadowToast.getTextOfLatestToast())
        // discardDraft returns true and removes the message entirely.
        assertTrue(repo.discardDraft(draft.id))
        assertNull(repo.getMessage(draft.id))

        // A queued message opened from the outbox and closed again goes back to drafts, unsent.
        send("ninguem@alpha.example", "Rever")
        val queued = folder(account, "outbox").single { it.subject == "Rever" }
        // With EXTRA_FROM_OUTBOX on a queued id, closing pulls the message back to drafts and
        // drops the pending job, even after an edit.
        composer(Intent(TestEnv.app, ComposerActivity::class.java).putExtra(ComposerActivity.EXTRA_DRAFT_ID, queued.id).putExtra(ComposerActivity.EXTRA_FROM_OUTBOX, true)).apply {
            type(R.id.inputSubject, "Revisto")
            findViewById<MaterialButton>(R.id.btnClose).performClick()
        }
        assertEquals("drafts", repo.getMessage(queued.id)!!.folder)
        assertTrue(repo.listPendingOutbox().none { it.draftMessageId == queued.id })

        // A pending job's recipient corrected through the inbox: the copy that arrives names it in To.
        TestEnv.register("beta.example", addAccount = true)
        TestEnv.runServices(MailPresenceService::class.java)
        TestEnv.waitUntil("alpha online") { StandInServer.relay.isOnline("contato@alpha.example") }
        // The message is queued to one address and then corrected to alpha from the outbox before
        // any drain runs.
        send("alguem@mercado-distante.example", "Pedido")
        open<InboxActivity>(Intent(TestEnv.app, InboxActivity::class.java).putExtra(InboxActivity.EXTRA_INITIAL_FOLDER, "outbox"))
        press("Pedido")
        press("Corrigir destinatário")
        // The correction dialog's field is the first EditText in the last window.
        windows().last().first<EditText>().setText("contato@alpha.example")
        press("Salvar")
        drain()
        TestEnv.waitUntil("arrives at alpha") { folder(account, "inbox").any { it.subject == "Pedido" } }
        val arrived = folder(account, "inbox").single { it.subject == "Pedido" }
        // The raw MIME that reached alpha names the corrected address in its To header, so the
        // change reached the headers and not only the recipient list.
        assertTrue(String(repo.getRawMime(arrived.id)!!).contains("\r\nTo: contato@alpha.example\r\n"))
    }

    @Test fun outbox_temporaryFailureBacksOffPermanentOneStopsRelayQueuedRefusesManualActions() {
        val account = TestEnv.register().accountId!!
        val jobId = repo.enqueueOutbound(account, "contato@alpha.example", listOf("x@alpha.example"), "S", "B")
        val job = repo.listPendingOutbox().single()
        assertTrue(repo.markOutboxSending(job))
        // Claiming is exclusive: a second markOutboxSending of the same job returns false.
        assertFalse("claimed twice", repo.markOutboxSending(job))
        val failedAt = Instant.now()
        repo.markOutboxFailed(jobId, "421 try later", 421)
        val backOff = Duration.between(failedAt, Instant.parse(repo.getOutboxJobForMessage(job.draftMessageId!!)!!.nextAttemptAt!!))
        // A 421 is temporary, so the job waits. The range of 29 to 44 seconds allows slack around
        // the 30 s first back-off.
        assertTrue("first back-off is 30 s, was $backOff", backOff.seconds in 29..44)
        // listPendingOutbox returns only jobs that are due, so a job in back-off is absent.
        assertTrue("not due during back-off", repo.listPendingOutbox().isEmpty())
        assertTrue(repo.outboxManualOptions(jobId).canRetry)
        // A manual retry makes the job due again at once, so it is listed and can be claimed.
        assertTrue(repo.retryOutboxJob(jobId))
        val retried = repo.listPendingOutbox().single()
        assertTrue(repo.markOutboxSending(retried))
        // A 550 is permanent: the job becomes a dead letter and is no longer listed as pending.
        repo.markOutboxFailed(jobId, "550 no such user", 550)
        assertTrue(repo.getOutboxJobForMessage(job.draftMessageId!!)!!.isDeadLetter)
        assertTrue(repo.listPendingOutbox().isEmpty())

        val queuedId = repo.enqueueOutbound(account, "contato@alpha.example", listOf("y@alpha.example"), "S", "B")
        // Once the job is queued at the relay, it refuses every manual action and is listed by
        // listRelayTrackedOutbox instead.
        repo.markOutboxQueuedRelay(queuedId, null)
        val options = repo.outboxManualOptions(queuedId)
        assertFalse(options.canDiscard || options.canRetry || options.canResend || options.canEditRecipients)
        assertEquals(queuedId, repo.listRelayTrackedOutbox().single().id)
    }
}
