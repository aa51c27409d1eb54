/*
 * Checks which screen the splash opens at each stage of setup, and how the splash acts on a tapped
 * domain-ready push. It also checks the intro slides and what closing the intro does. route opens
 * the splash, advances the main looper by its 400 ms, and expects exactly one started screen. The
 * routing test changes preferences and registration step by step between calls, so its order
 * matters. Notification permission is granted in setUp for every test.
 */
package mail.shipbox.app

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.ui.ConnectAppActivity
import mail.shipbox.app.ui.DomainSetupActivity
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.ui.IntroActivity
import mail.shipbox.app.ui.OnboardingActivity
import mail.shipbox.app.ui.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 (routing on start, push taps) and J2 (intro slides). */
@RunWith(RobolectricTestRunner::class)
class SplashIntroTest {
    /**
     * A getter, so each use builds a PreferencesStore on the current TestEnv.app.
     */
    private val prefs get() = PreferencesStore(TestEnv.app)

    @Before fun setUp() {
        TestEnv.setUp()
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = TestEnv.tearDown()

    /** The one screen the splash opens after its 400 ms. */
    private fun route(intent: Intent = Intent(TestEnv.app, SplashActivity::class.java)): Intent {
        open<SplashActivity>(intent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // started() drains the recorded start requests, so each route call sees only the screens
        // started since the last call.
        return started().single()
    }

    private val Intent.screen get() = component!!.className

    @Test
    fun splashRoutesToTheFirstUnmetStepAndActsOnThePushTap() {
        // With nothing set yet, the intro comes first; once it is seen, connecting the app is
        // next.
        assertEquals(IntroActivity::class.java.name, route().screen)
        prefs.setIntroSeen(true)
        assertEquals(ConnectAppActivity::class.java.name, route().screen)
        // With no mailbox yet the inbox hands over to domain setup.
        open<InboxActivity>()
        // The inbox, opened with no mailbox, starts domain setup instead.
        assertEquals(DomainSetupActivity::class.java.name, started().single().screen)
        val config = TestEnv.register()
        // Once registered, the account goes to onboarding until onboarding is marked done; after
        // that the inbox opens.
        assertEquals(OnboardingActivity::class.java.name, route().screen)
        prefs.setOnboardingDone(true)
        assertEquals(InboxActivity::class.java.name, route().screen)

        // A tap on the "domain ready" push: the domain is live and its DNS screen opens.
        val tap = route(
            Intent(TestEnv.app, SplashActivity::class.java)
                .putExtra("google.message_id", "0:1").putExtra("type", "domain_ready").putExtra("domain", "alpha.example"),
        )
        assertEquals(OnboardingActivity::class.java.name, tap.screen)
        // The opened onboarding screen gets the flag saying it came from the domain-ready push.
        assertTrue(tap.getBooleanExtra(OnboardingActivity.EXTRA_FROM_DOMAIN_READY, false))
        // Handling the tapped push also moves the account's DNS state to live.
        assertEquals("live", MailRepository(TestEnv.app).getAccount(config.accountId!!)!!.dnsState)
    }

    @Test
    fun introStepsThroughItsSlidesAndIsMarkedSeenOnClose() {
        val intro = open<IntroActivity>()
        val page = intro.findViewById<TextView>(R.id.introPage)
        val back = intro.findViewById<View>(R.id.btnBack)
        intro.findViewById<View>(R.id.btnNext).performClick()
        // There are three slides; Next moves to the second and shows the Back button.
        assertEquals("2 de 3", page.text.toString())
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals("1 de 3", page.text.toString())
        // Moving between slides does not mark the intro as seen.
        assertFalse(prefs.introSeen())

        intro.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(prefs.introSeen())
        assertTrue(intro.isFinishing)
        // Closing the intro marks it seen, finishes it and starts the connect screen.
        assertEquals(ConnectAppActivity::class.java.name, started().single().screen)
    }
}
