/*
 * Covers domain mailbox registration and DNS onboarding, partly through the real screens and
 * partly by direct calls to the DNS client, the Fcm handler and SessionBootstrap. The
 * StandInServer relay provides relay users, DNS records, domain marks and token lifetimes, and the
 * tests compare its answers with what MailRepository and PreferencesStore hold. DNS states are
 * written by updateDnsState or the domain-ready handler and read back through isDnsPending and
 * isRelayAccepted. The token test chains three cases on one repository: refresh, re-registration
 * and a token without submit scope.
 */
package mail.shipbox.app

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.data.isDnsPending
import mail.shipbox.app.data.isRelayAccepted
import mail.shipbox.app.net.DnsApiClient
import mail.shipbox.app.notify.FcmMessagingService
import mail.shipbox.app.util.AccessToken
import mail.shipbox.app.util.B64Url
import mail.shipbox.app.ui.DomainSetupActivity
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.ui.OnboardingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
        // The domain is typed in mixed case; the lookups below use alpha.example, so setup is
        // expected to lower-case it.
        activity.findViewById<TextInputEditText>(R.id.inputDomain).setText("Alpha.Example")
        activity.findViewById<TextInputEditText>(R.id.inputLocalPart).setText("ana")
        activity.findViewById<MaterialButton>(R.id.btnContinue).performClick()
        TestEnv.waitUntil("domain setup finishes") { activity.isFinishing }

        val account = MailRepository(TestEnv.app).findAccountByDomain("alpha.example")!!
        assertEquals("ana@alpha.example", account.primaryEmail)
        assertEquals(StandInServer.relay.userOf("ana@alpha.example"), account.relayUserId)
        assertTrue(PreferencesStore(TestEnv.app).isBootstrapped())
        // Domain setup hands over to onboarding.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Setting up another domain over this session keeps the same relay user.
        TestEnv.register("beta.example", "ana")
        // Registering a second domain on the same session must map the new address to the existing
        // relay user.
        assertEquals(account.relayUserId, StandInServer.relay.userOf("ana@beta.example"))
    }

    @Test fun j5_onboardingVerifiesPublishedRecordsAndOpensInbox() {
        val config = TestEnv.register("alpha.example")
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val cards = activity.findViewById<android.view.ViewGroup>(R.id.dnsCards)
        // Records are published only after the four cards are shown, so the cards come before any
        // record exists.
        TestEnv.waitUntil("four DNS cards") { cards.childCount == 4 }
        StandInServer.relay.dns.publishRecords("alpha.example")

        val verify = activity.findViewById<MaterialButton>(R.id.btnVerify)
        verify.performClick()
        // Verification first moves the account to live; only then is the button relabelled to lead
        // to the inbox.
        TestEnv.waitUntil("domain live") { MailRepository(TestEnv.app).getAccount(config.accountId!!)?.dnsState == "live" }
        TestEnv.waitUntil("go-to-inbox button") { verify.text == activity.getString(R.string.btn_go_inbox) }
        verify.performClick()
        TestEnv.waitUntil("onboarding completes") { activity.isFinishing }

        assertTrue(PreferencesStore(TestEnv.app).onboardingDone())
        // The relay records that the app marked the domain.
        assertTrue(StandInServer.relay.dns.isMarked("alpha.example"))
        assertEquals(InboxActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test fun dns_missingDkimKeepsDomainPendingAndDomainReadyMakesItLive() {
        val accountId = TestEnv.register("alpha.example").accountId!!
        StandInServer.relay.dns.publishRecords("alpha.example")
        // Removing only the DKIM TXT record leaves MX, SPF and DMARC in place, so three of the
        // four checks pass.
        StandInServer.relay.dns.removeRecords("shipbox._domainkey.alpha.example", "TXT")
        val check = TestEnv.offMain { DnsApiClient("https://app.relayhost.example").check("alpha.example", mark = true) }
        assertEquals("partial", check.state)
        assertEquals(3, check.okCount)
        assertFalse(check.allGreen || check.dkim.ok)
        assertTrue(check.mx.ok && check.spf.ok && check.dmarc.ok)
        val repo = MailRepository(TestEnv.app)
        // A partial state stored this way makes the account count as DNS-pending.
        repo.updateDnsState(accountId, check.state)
        assertTrue(repo.getAccount(accountId)!!.isDnsPending())
        // The domain-ready push makes the account relay-accepted even though the last DNS check
        // was partial.
        FcmMessagingService.handleDomainReady(TestEnv.app, "alpha.example", "push")
        assertTrue(repo.getAccount(accountId)!!.isRelayAccepted())
    }

    @Test fun token_expiringOneIsRefreshedExpiredOneReRegisteredAndOneWithoutSubmitScopeNeverHandedOn() {
        // A 30-minute lifetime makes the registered token old enough to need a refresh without
        // being expired.
        StandInServer.relay.tokenTtlSeconds = 1800
        val accountId = TestEnv.register().accountId!!
        val repo = MailRepository(TestEnv.app)
        fun submissionToken(account: String) = TestEnv.offMain { SessionBootstrap.submissionTokenForAccount(TestEnv.app, repo, account) }
        val old = repo.getAccessToken(accountId)!!
        assertTrue(AccessToken.needsRefresh(old) && !AccessToken.isExpired(old))
        // The refreshed token replaces the stored one, and the relay logs a POST to the refresh
        // endpoint.
        val renewed = submissionToken(accountId)!!
        assertNotEquals(old, renewed)
        assertEquals(renewed, repo.getAccessToken(accountId))
        assertTrue(StandInServer.received().contains("POST app.relayhost.example/v1/device/refresh"))

        // A 30-second lifetime makes the second account's token count as expired right away.
        StandInServer.relay.tokenTtlSeconds = 30
        val second = TestEnv.register("beta.example", addAccount = true).accountId!!
        assertTrue(AccessToken.isExpired(repo.getAccessToken(second)!!))
        val registers = StandInServer.received().count { it.endsWith("/v1/device/register") }
        submissionToken(second)
        // An expired token leads to exactly one new device registration, not a refresh.
        assertEquals(registers + 1, StandInServer.received().count { it.endsWith("/v1/device/register") })

        // The expiry is a day ahead, so the token is fresh, but its only scope is mail:receive.
        val payload = """{"exp":${System.currentTimeMillis() / 1000 + 86_400},"sub":"usr_x","email":"contato@alpha.example","scopes":["mail:receive"]}"""
        // Shaped like a JWT: encoded header, encoded payload and an empty signature.
        val receiveOnly = "${B64Url.encode("{}".toByteArray())}.${B64Url.encode(payload.toByteArray())}."
        repo.storeAccessToken(accountId, receiveOnly)
        // Without a submit scope, the stored token is never returned as a submission token.
        assertNull(submissionToken(accountId))
    }
}
