/*
 * Checks, under Robolectric, that a linked device answers a dashboard request from its own store
 * and then sends a message the dashboard queued for its web outbox. The test registers an account,
 * marks its DNS state live, stores one received message and links the device. It then queues two
 * requests on the dashboard. For each one, serve starts ArchiveService in the background, runs the
 * started services and polls until the dashboard holds an answer under that request id. Linking
 * has to happen before serving, and the web resource has to be added before the outbox request
 * that names it.
 */
package mail.shipbox.app

import mail.shipbox.app.archive.AppConnectionLink
import mail.shipbox.app.archive.ArchiveClient
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.archive.ArchiveService
import mail.shipbox.app.data.MailRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** J19: the device answers the dashboard's requests from its own store and sends the web outbox. */
@RunWith(RobolectricTestRunner::class)
class ArchiveSyncTest {
    private val mailbox = "contato@alpha.example"
    private val dashboard get() = StandInServer.dashboard

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    /** Links this device to the web user of the relay account, as ConnectAppActivity's QR path does. */
    private fun link() {
        val code = AppConnectionLink.parse(dashboard.pairingLink("acc_web", StandInServer.relay.userOf(mailbox)))
        val profiles = ArchiveProfiles(TestEnv.app)
        TestEnv.offMain {
            // Pairing and activation run through TestEnv.offMain, off the main thread; activate is
            // called on the profile that pair returns, not on the one prepare returned.
            val linked = ArchiveClient(TestEnv.app, profiles.prepare(code.origin)).pair(code.code)
            ArchiveClient(TestEnv.app, linked).activate()
        }
        profiles.enable(true)
    }

    private fun serve(requestId: String): JSONObject {
        ArchiveService.start(TestEnv.app, foreground = false)
        TestEnv.runServices(ArchiveService::class.java)
        // The service answers asynchronously, so this polls instead of reading at once; the lambda
        // only checks that an answer exists, so the answer is read again below.
        TestEnv.waitUntil("dashboard request answered") { dashboard.answer(requestId) != null }
        return dashboard.answer(requestId)!!
    }

    @Test fun j19_dashboardListIsAnsweredFromStoreAndWebOutboxIsSent() {
        val accountId = TestEnv.register().accountId!!
        MailRepository(TestEnv.app).updateDnsState(accountId, "live")
        receive("Pauta", "Itens")
        link()

        val listed = serve(dashboard.queueRequest(mailbox, "messages.list"))
        assertEquals(200, listed.getInt("status"))
        assertTrue(listed.getJSONObject("result").toString().contains("Pauta"))
        // The connect screen's status is kept in this shared-preferences file; some key ending in
        // .count must reach 1, matching the single message received above.
        val status = TestEnv.app.getSharedPreferences("shipbox.archive.status", android.content.Context.MODE_PRIVATE)
        TestEnv.waitUntil("status for the connect screen") { status.all.any { (key, value) -> key.endsWith(".count") && value == 1 } }

        // The web address must be a resource of the linked account before an outbox request is
        // queued from it.
        dashboard.addResource("acc_web", "web@painel.example")
        val message = JSONObject().put("to", JSONArray().put("ana@fora.example")).put("subject", "Do painel").put("text", "Olá")
        // The request carries an idempotency key; ok only says the request was accepted, so the
        // test then waits until the dashboard records a send with this subject.
        val queued = serve(dashboard.queueRequest("web@painel.example", "outbox.enqueue", JSONObject().put("idempotency_key", "k1").put("message", message)))
        assertEquals(true, queued.getBoolean("ok"))
        TestEnv.waitUntil("web outbox sent") { dashboard.sent.any { it.message.optString("subject") == "Do painel" } }
    }
}
