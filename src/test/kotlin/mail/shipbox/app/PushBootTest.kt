/*
 * Checks the push and boot paths against StandInServer. A new FCM token must reach the relay under
 * the device id. A wake that the relay produces for outside mail is fed to the messaging service
 * and acknowledged, and the presence service then fetches the message. A boot broadcast must
 * schedule the outbox work and bring presence back online.
 */
package mail.shipbox.app

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.notify.FcmMessagingService
import mail.shipbox.app.notify.isNewMailSignal
import mail.shipbox.app.worker.BootReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** J17 (push: token registration, new-mail wake) and J18 (recovery after boot). */
@RunWith(RobolectricTestRunner::class)
class PushBootTest {
    private val mailbox = "contato@alpha.example"

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    @Test fun j17_tokenIsRegisteredAndWakeFetchesWaitingMail() {
        val accountId = TestEnv.register().accountId!!
        // Clears the services started during registration, so later checks see only what the
        // token, the wake or the boot starts.
        shadowOf(TestEnv.app).clearStartedServices()
        val deviceId = PreferencesStore(TestEnv.app).deviceId()
        val fcm = Robolectric.buildService(FcmMessagingService::class.java).create().get()
        fcm.onNewToken("fcm-token-1")
        TestEnv.waitUntil("token at relay") { StandInServer.relay.fcmToken(deviceId) == "fcm-token-1" }

        val raw = MailRepository.buildMime("bia@fora.example", listOf(mailbox), emptyList(), emptyList(), "Acordei", "Oi", messageId = "<w1@x>")
        StandInServer.relay.receiveFromOutside("bia@fora.example", listOf(mailbox), raw)
        // Exactly one wake is produced for the outside delivery, and its data map is used
        // unchanged as the push payload.
        val wake = StandInServer.relay.wakes().single()
        fcm.onMessageReceived(RemoteMessage.Builder("shipbox@fcm").setData(wake.data).build())
        TestEnv.waitUntil("wake acked") { wake.acked }
        // The wake is acknowledged first; fetching the mail needs the presence service to run.
        TestEnv.runServices(MailPresenceService::class.java)
        val repo = MailRepository(TestEnv.app)
        TestEnv.waitUntil("mail fetched") { repo.listMessages(accountId, repo.defaultIdentityId(accountId)!!).any { it.subject == "Acordei" } }
    }

    @Test fun push_onlyWellFormedNewMailSignalsWake() {
        // Accepted with reason new_mail. Rejected for another reason, or for a message_id such as
        // ../x even when the reason is new_mail.
        assertTrue(mapOf("action" to "wake", "reason" to "new_mail", "message_id" to "ext_1").isNewMailSignal())
        assertFalse(mapOf("action" to "wake", "reason" to "archive_connect", "message_id" to "ext_1").isNewMailSignal())
        assertFalse(mapOf("action" to "wake", "reason" to "new_mail", "message_id" to "../x").isNewMailSignal())
    }

    @Test fun j18_bootRecoversPresenceAndOutbox() {
        TestEnv.register()
        shadowOf(TestEnv.app).clearStartedServices()
        BootReceiver().onReceive(TestEnv.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Boot enqueues one shipbox-outbox work item.
        assertEquals(1, TestEnv.work("shipbox-outbox").size)
        TestEnv.runServices(MailPresenceService::class.java)
        TestEnv.waitUntil("presence recovered") { StandInServer.relay.isOnline(mailbox) }
    }
}
