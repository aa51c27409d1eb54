/*
 * Checks the subscription screen when Play Billing cannot be reached and the server refuses a
 * purchase. setUp gives each test fresh state and a registered mailbox through TestEnv. The test
 * first waits for the billing status, then checks that the price stays at its loading text, the
 * trial button stays off and the relay has seen no billing request. It then hands a purchase token
 * straight to the screen and waits for the refusal message.
 */
package mail.shipbox.app

import android.widget.TextView
import mail.shipbox.app.ui.SubscriptionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** J15 and its rule: the subscription stays unpaid (no Play Billing here, the server refuses). */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    @Before fun setUp() {
        TestEnv.setUp()
        TestEnv.register()
    }

    @After fun tearDown() = TestEnv.tearDown()

    private fun SubscriptionActivity.status() = findViewById<TextView>(R.id.subscriptionStatus).text.toString()

    @Test
    fun withoutPlayBillingNothingIsBoughtAndAPurchaseTheServerRefusesStaysUnconfirmed() {
        val screen = open<SubscriptionActivity>()
        TestEnv.waitUntil("billing answered") { screen.status().isNotEmpty() }
        assertEquals("Google Play Billing indisponível (código 3).", screen.status())
        assertEquals("Carregando preço…", screen.findViewById<TextView>(R.id.subscriptionPrice).text.toString())
        assertFalse(screen.findViewById<TextView>(R.id.btnStartTrial).isEnabled)
        // The relay's billing log must start empty here, so the single() at the end proves that
        // one request came from the token.
        assertEquals(emptyList<Any>(), StandInServer.relay.billingRequests())

        // What BillingManager hands on for a completed Play purchase.
        screen.onPurchaseToken("token-da-play", "shipbox_mail_monthly")
        TestEnv.waitUntil("verification refused") { screen.status() == "Não foi possível confirmar a assinatura." }
        assertEquals("token-da-play", StandInServer.relay.billingRequests().single().getString("purchase_token"))
    }
}
