/*
 * Drives mail reception end to end against the StandInServer relay. The presence service runs
 * until the relay reports the mailbox online. Mail from outside is then injected on the relay, and
 * each test waits until MailRepository stores it, the relay records the acknowledgement, or a
 * notification is posted. Other tests call OfflineBufferCrypto directly on a key folder under
 * filesDir, send an 8-bit ISO-8859-1 body through HttpsSubmissionClient, and probe the refusal
 * rules of MailRepository.storeInbound. Each test starts from TestEnv.setUp and ends with
 * TestEnv.tearDown.
 */
package mail.shipbox.app

import android.app.NotificationManager
import java.io.File
import mail.shipbox.app.data.DeviceCrypto
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.OfflineBufferCrypto
import mail.shipbox.app.net.HttpsSubmissionClient
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.util.B64Url
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** J7 (receive over the WebSocket), inbound integrity and the offline-buffer envelope. */
@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    /**
     * A getter, so every use builds a new MailRepository on the TestEnv.app of that moment instead
     * of one captured when the test instance was created.
     */
    private val repo get() = MailRepository(TestEnv.app)
    /**
     * The tests use TestEnv.register() with no arguments, yet expect presence and delivery under
     * this address, so it has to be the mailbox that registration creates by default.
     */
    private val mailbox = "contato@alpha.example"

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    private fun mime(subject: String) = MailRepository.buildMime(
        from = "Bia <bia@fora.example>", to = listOf(mailbox), cc = emptyList(), bcc = emptyList(),
        subject = subject, body = "Olá, tudo bem?", messageId = "<$subject@fora.example>",
    )

    /**
     * Lists only the account's default identity; the !! fails the test if the account has none.
     */
    private fun inbox(accountId: String) = repo.listMessages(accountId, repo.defaultIdentityId(accountId)!!)

    /**
     * The presence service must be run first; the wait then polls the relay until it reports the
     * mailbox online.
     */
    private fun goOnline() {
        TestEnv.runServices(MailPresenceService::class.java)
        TestEnv.waitUntil("presence on the relay") { StandInServer.relay.isOnline(mailbox) }
    }

    @Test fun j7_liveMailIsStoredAckedAndNotified() {
        val accountId = TestEnv.register().accountId!!
        goOnline()
        // Injection waits for the repository to report presence bound from the node, so the
        // delivery under test is the one made while connected.
        TestEnv.waitUntil("node bound with fresh heartbeat") { repo.isPresenceBoundFromNode(accountId) }
        // The returned submission handle is what the acknowledgement check below looks up on the
        // relay.
        val submission = StandInServer.relay.receiveFromOutside("bia@fora.example", listOf(mailbox), mime("Reunião"))

        TestEnv.waitUntil("mail stored") { inbox(accountId).isNotEmpty() }
        val stored = inbox(accountId).single()
        assertEquals("Reunião", stored.subject)
        assertTrue(stored.bodyText!!.contains("Olá, tudo bem?"))
        // The single recipient's state on the relay turns to accepted_by_mx only once the app has
        // acknowledged the delivery.
        TestEnv.waitUntil("relay got the ack") { StandInServer.relay.submission(submission)!!.recipients.single().state == "accepted_by_mx" }
        val notifications = shadowOf(TestEnv.app.getSystemService(NotificationManager::class.java))
        TestEnv.waitUntil("new-mail notification") { notifications.allNotifications.isNotEmpty() }
        // android.title is the standard notification title extra, and it is expected to hold the
        // receiving mailbox.
        assertEquals(mailbox, notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test fun offlineBuffer_mailArrivedWhileOfflineIsDrainedSealedAndStored() {
        val accountId = TestEnv.register().accountId!!
        goOnline()
        // Stopping takes effect only once runServices processes it; the wait then confirms that
        // the relay saw the disconnect.
        MailPresenceService.stop(TestEnv.app)
        TestEnv.runServices(MailPresenceService::class.java)
        TestEnv.waitUntil("offline") { !StandInServer.relay.isOnline(mailbox) }
        StandInServer.relay.receiveFromOutside("bia@fora.example", listOf(mailbox), mime("Enquanto offline"))
        // With the mailbox offline, the relay holds exactly one message for it.
        assertEquals(1, StandInServer.relay.pendingFor(mailbox))

        MailPresenceService.start(TestEnv.app)
        TestEnv.runServices(MailPresenceService::class.java)
        // A pending count of zero means the app drained the buffer after reconnecting; the subject
        // check proves the message was opened and stored.
        TestEnv.waitUntil("buffer drained") { StandInServer.relay.pendingFor(mailbox) == 0 }
        assertEquals("Enquanto offline", inbox(accountId).single().subject)
    }

    @Test fun offlineBuffer_envelopeOpensOnlyUntampered() {
        val dir = File(TestEnv.app.filesDir, "keys-test")
        val publicKey = B64Url.decode(OfflineBufferCrypto.publicKeyB64Url(dir, "acc1"))
        val sealed = OfflineBufferCrypto.sealForTest(publicKey, "corpo".toByteArray())
        assertEquals(1, sealed[0].toInt())
        assertArrayEquals("corpo".toByteArray(), OfflineBufferCrypto.open(dir, "acc1", sealed))
        // Adding 1 to the last byte changes it in every case, because toByte wraps 0xFF to 0x00.
        // Any exception from open counts as a pass.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        try {
            OfflineBufferCrypto.open(dir, "acc1", sealed)
            fail("tampered envelope opened")
        } catch (expected: Exception) {
        }
    }

    @Test fun offlineBuffer_retiringKeysOutliveRotationAndAnUnreadableCurrentKey() {
        val dir = File(TestEnv.app.filesDir, "keys-test")
        val keys = File(dir, "offline_keys").apply { mkdirs() }
        val legacy = OfflineBufferCrypto.generateKeyPair()
        // Plants a retiring key in the layout the crypto reads: the Base64url private key, wrapped
        // by DeviceCrypto, under acc1.sk.prev.wrap.
        File(keys, "acc1.sk.prev.wrap").writeBytes(DeviceCrypto.encrypt(B64Url.encode(legacy.privateKey)))
        // This call creates the first current key pair, because only the retiring file exists so
        // far.
        val first = B64Url.decode(OfflineBufferCrypto.publicKeyB64Url(dir, "acc1"))!!
        // After rotation, the legacy key and this first key are both retiring keys, and both must
        // still open envelopes.
        OfflineBufferCrypto.rotateKeyPair(dir, "acc1")
        val toLegacy = OfflineBufferCrypto.sealForTest(legacy.publicKey, "antiga".toByteArray())
        assertArrayEquals("antiga".toByteArray(), OfflineBufferCrypto.open(dir, "acc1", toLegacy))

        // The current key file becomes unreadable: a fresh key replaces it, the retiring ones stay.
        File(keys, "acc1.sk.wrap").writeBytes(ByteArray(40) { 7 })
        // Called only for its side effect: the unreadable current key file is replaced by a fresh
        // key.
        OfflineBufferCrypto.publicKeyB64Url(dir, "acc1")
        val toFirst = OfflineBufferCrypto.sealForTest(first, "anterior".toByteArray())
        assertArrayEquals("anterior".toByteArray(), OfflineBufferCrypto.open(dir, "acc1", toFirst))
        assertArrayEquals("antiga".toByteArray(), OfflineBufferCrypto.open(dir, "acc1", toLegacy))
    }

    @Test fun submission_8bitLatin1BodyArrivesUnchanged() {
        val config = TestEnv.register()
        // Encoded as ISO-8859-1, so each accented letter is a single byte, not a UTF-8 pair.
        val raw = ("From: $mailbox\r\nTo: $mailbox\r\nSubject: Acentos\r\nMessage-ID: <l1@alpha.example>\r\nMIME-Version: 1.0\r\n" +
            "Content-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n\r\nAção rápida\r\n").toByteArray(Charsets.ISO_8859_1)
        // The network call runs off the main thread; 250 is the accepted reply code.
        val result = TestEnv.offMain { HttpsSubmissionClient(config.httpBase).send("sub_latin1_0001", config.accessToken, mailbox, listOf(mailbox), raw) }
        assertEquals(250, result.code)
        goOnline()
        TestEnv.waitUntil("mail stored") { inbox(config.accountId!!).isNotEmpty() }
        // trim removes the trailing CRLF of the body.
        assertEquals("Ação rápida", inbox(config.accountId!!).single().bodyText!!.trim())
    }

    @Test fun inbound_hashMismatchUnknownRecipientAndReusedIdWithOtherContentAreRefusedRedeliveryIsDuplicate() {
        val accountId = TestEnv.register().accountId!!
        val identityId = repo.defaultIdentityId(accountId)!!
        // Every call reuses delivery id dlv_1, which lets the last step test a reused id with
        // other content.
        val store = { raw: ByteArray, rcpt: String, sha: String ->
            repo.storeInbound(accountId, identityId, "dlv_1", "bia@fora.example", listOf(rcpt), raw, sha, null)
        }
        val raw = mime("Uma vez")
        // The given hash is not the message's SHA-256, so storing must fail.
        assertTrue(runCatching { store(raw, mailbox, "0".repeat(64)) }.isFailure)
        // The recipient is not a mailbox of this identity.
        assertTrue(runCatching { store(raw, "outro@alpha.example", MailRepository.sha256Hex(raw)) }.isFailure)
        assertTrue(inbox(accountId).isEmpty())

        val first = store(raw, mailbox, MailRepository.sha256Hex(raw))
        // Redelivering the same bytes under the same id is not an error; it returns the first
        // message with duplicate set.
        val again = store(raw, mailbox, MailRepository.sha256Hex(raw))
        assertTrue(again.duplicate)
        assertEquals(first.messageId, again.messageId)
        val other = mime("Outra")
        // Same delivery id, different bytes: refused, and the inbox keeps its single message.
        assertTrue(runCatching { store(other, mailbox, MailRepository.sha256Hex(other)) }.isFailure)
        assertEquals(1, inbox(accountId).size)
    }
}
