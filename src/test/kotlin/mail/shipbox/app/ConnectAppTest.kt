/*
 * Exercises ConnectAppActivity's two ways of linking the device to the dashboard: a scanned QR
 * pairing link, and a browser sign-in code that the dashboard approves. It also tests
 * AppConnectionLink's parsing rules and when AppWebConnection reuses or renews a code. Both UI
 * tests end in linkedTo. That helper waits on the test clock for the linked title, then checks
 * that the dashboard recorded exactly one device for the expected account. It also checks that a
 * local profile exists for that account at the fixed origin.
 */
package mail.shipbox.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.zxing.client.android.Intents
import mail.shipbox.app.archive.AppConnectionLink
import mail.shipbox.app.archive.AppWebConnection
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.ui.ConnectAppActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** J3 (linking the device to the web dashboard) and the QR / web sign-in code rules. */
@RunWith(RobolectricTestRunner::class)
class ConnectAppTest {
    private val origin = "https://app.dashboard.example"

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    /**
     * single() fails on zero or several devices, so a second pairing of the same device would fail
     * the check as well.
     */
    private fun ConnectAppActivity.linkedTo(account: String) {
        waitClock("linked screen") {
            findViewById<TextView>(R.id.connectionTitle).text.toString() == "Aplicativo conectado"
        }
        assertEquals(account, StandInServer.dashboard.devices.single().accountId)
        assertTrue(ArchiveProfiles(TestEnv.app).all().any { it.accountId == account && it.origin == origin })
    }

    @Test
    fun scannedDashboardQrLinksTheDevice() {
        val connect = open<ConnectAppActivity>()
        connect.findViewById<View>(R.id.btnScanConnection).performClick()
        // The scan button starts an activity for a result; its intent is kept so the reply below
        // is delivered to that same request.
        val scan = shadowOf(connect).nextStartedActivityForResult
        // The scanner hands back what it read, as zxing's capture screen does.
        val qr = StandInServer.dashboard.pairingLink("acc_qr", null)
        // RESULT_OK with the pairing link in the Intents.Scan.RESULT extra is the reply the
        // activity receives from the scanner.
        shadowOf(connect).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        connect.linkedTo("acc_qr")
    }

    @Test
    fun webSignInCodeLinksTheDeviceOnceTheDashboardApprovesIt() {
        val connect = open<ConnectAppActivity>()
        connect.findViewById<View>(R.id.btnWebConnection).performClick()
        var browser: Intent? = null
        // The also assigns browser only when a started intent has ACTION_VIEW, so the wait ends
        // exactly when the browser intent exists.
        waitClock("browser opened") { started().firstOrNull { it.action == Intent.ACTION_VIEW }?.also { browser = it } != null }
        assertEquals("Aguardando login…", connect.findViewById<TextView>(R.id.connectionStatus).text.toString())
        // The person signs in on the page the browser opened.
        StandInServer.dashboard.approveConnection(browser!!.data!!.getQueryParameter("connect_app")!!, "acc_web", null)
        connect.linkedTo("acc_web")
    }

    @Test
    fun qrLinksAreAcceptedOnlyFromTheDashboardWellFormedAndWebCodesAreKeptWhilePending() {
        // A well-formed code: the sbap1_ prefix, 32 hex characters from sixteen repeats of 0a, a
        // dot, then 64 hex characters from thirty-two repeats of 1b.
        val code = "sbap1_" + "0a".repeat(16) + "." + "1b".repeat(32)
        val dashboard = "shipbox://connect?origin=https%3A%2F%2Fapp.dashboard.example"
        // The origin comes percent-encoded in the query and the code after #code= in the fragment;
        // parse decodes the origin and keeps the account id.
        val link = AppConnectionLink.parse("$dashboard&account=acc_1#code=$code")
        assertEquals(AppConnectionLink(origin, code, "acc_1"), link)
        // Each rejected link breaks one rule: an origin other than the dashboard's, a link with a
        // scheme other than shipbox, a code without its dot and second part, a repeated origin
        // parameter, and an account id containing an encoded space. The raw link is the assertion
        // message, so a failure names its case.
        listOf(
            "shipbox://connect?origin=https%3A%2F%2Fdashboard.invalid#code=$code",
            "https://app.dashboard.example/connect?origin=$origin#code=$code",
            "$dashboard#code=sbap1_${"0a".repeat(16)}",
            "$dashboard&origin=https%3A%2F%2Fapp.dashboard.example#code=$code",
            "$dashboard&account=acc%201#code=$code",
        ).forEach { raw -> assertThrows(raw, IllegalArgumentException::class.java) { AppConnectionLink.parse(raw) } }

        // The web sign-in code is kept while pending and renewed after clearing.
        val profile = ArchiveProfiles(TestEnv.app).prepare(origin)
        val first = AppWebConnection(TestEnv.app).create(profile)
        // Web sign-in codes use the sbac1_ prefix with the same 32-and-64 hex layout as QR codes;
        // the code itself is the failure message.
        assertTrue(first.code, Regex("sbac1_[0-9a-f]{32}\\.[0-9a-f]{64}").matches(first.code))
        // A fresh AppWebConnection instance returns the same code, so the pending code is kept in
        // storage, not in the object.
        assertEquals(first.code, AppWebConnection(TestEnv.app).create(profile).code)
        AppWebConnection(TestEnv.app).clear()
        assertNotEquals(first.code, AppWebConnection(TestEnv.app).create(profile).code)
    }
}
