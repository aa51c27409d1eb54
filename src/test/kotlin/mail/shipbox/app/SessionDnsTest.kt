package mail.shipbox.app

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.ui.DomainSetupActivity
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.ui.OnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** J4 (domain mailbox registration) and J5 (DNS onboarding), with the DNS-state and token rules. */
@RunWith(RobolectricTestRunner::class)
class SessionDnsTest {
    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    @Test fun j4_domainSetupRegistersMailboxWithRelay() {
        val activity = Robolectric.buildActivity(DomainSetupActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.inputDomain).setText("Alpha.Example")
        activity.findViewById<TextInputEditText>(R.id.inputLocalPart).setText("ana")
        activity.findViewById<MaterialButton>(R.id.btnContinue).performClick()
        TestEnv.waitUntil("domain setup finishes") { activity.isFinishing }

        val account = MailRepository(TestEnv.app).findAccountByDomain("alpha.example")!!
        assertEquals("ana@alpha.example", account.primaryEmail)
        assertEquals(StandInServer.relay.userOf("ana@alpha.example"), account.relayUserId)
        assertTrue(PreferencesStore(TestEnv.app).isBootstrapped())
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun j5_onboardingVerifiesPublishedRecordsAndOpensInbox() {
        val config = TestEnv.register("alpha.example")
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val cards = activity.findViewById<android.view.ViewGroup>(R.id.dnsCards)
        TestEnv.waitUntil("four DNS cards") { cards.childCount == 4 }
        StandInServer.relay.dns.publishRecords("alpha.example")

        val verify = activity.findViewById<MaterialButton>(R.id.btnVerify)
        verify.performClick()
        TestEnv.waitUntil("domain live") { MailRepository(TestEnv.app).getAccount(config.accountId!!)?.dnsState == "live" }
        TestEnv.waitUntil("go-to-inbox button") { verify.text == activity.getString(R.string.btn_go_inbox) }
        verify.performClick()
        TestEnv.waitUntil("onboarding completes") { activity.isFinishing }

        assertTrue(PreferencesStore(TestEnv.app).onboardingDone())
        assertTrue(StandInServer.relay.dns.isMarked("alpha.example"))
        assertEquals(InboxActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
