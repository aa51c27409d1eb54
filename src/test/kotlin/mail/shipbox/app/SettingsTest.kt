package mail.shipbox.app

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import mail.shipbox.app.archive.AppConnectionLink
import mail.shipbox.app.archive.ArchiveClient
import mail.shipbox.app.archive.ArchiveProfiles
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.ui.SettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

/** J14: each Settings section reaches its code. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() = TestEnv.tearDown()

    @Test
    fun addressIsAddedOnTheRelayRemovedFromTheDashboardAndPurgeAndThemeAreStored() {
        val config = TestEnv.register()
        // The device is linked to the web account of this relay user, as the QR pairing does.
        val link = AppConnectionLink.parse(
            StandInServer.dashboard.pairingLink("acc_web", StandInServer.relay.userOf(config.mailbox)),
        )
        // prepare sets up an archive profile for the link's origin, and pair completes pairing
        // with the link's code.
        ArchiveClient(TestEnv.app, ArchiveProfiles(TestEnv.app).prepare(link.origin)).pair(link.code)
        // A second web account linked too, one with no relay user of its own.
        val other = AppConnectionLink.parse(StandInServer.dashboard.pairingLink("acc_outra", null))
        ArchiveClient(TestEnv.app, ArchiveProfiles(TestEnv.app).prepare(other.origin)).pair(other.code)
        val repo = MailRepository(TestEnv.app)
        val prefs = PreferencesStore(TestEnv.app)
        val settings = open<SettingsActivity>()

        settings.findViewById<View>(R.id.btnNewEmail).performClick()
        // The new-address dialog is the topmost window, and its first EditText takes the local
        // part.
        windows().last().first<EditText>().setText("vendas")
        press("Criar endereço")
        TestEnv.waitUntil("address registered") { repo.findIdentityByEmail(config.accountId!!, "vendas@alpha.example") != null }
        // The new address is owned by the same relay user as the main mailbox.
        assertEquals(StandInServer.relay.userOf(config.mailbox), StandInServer.relay.userOf("vendas@alpha.example"))

        press("vendas@alpha.example")
        press("Remover endereço")
        // press acts on the topmost window showing the text, so the second press hits the one in
        // the newest window.
        press("Remover endereço")
        TestEnv.waitUntil("address retired") { repo.findIdentityByEmail(config.accountId!!, "vendas@alpha.example") == null }
        // The retired address is reported to the dashboard.
        assertEquals(listOf("vendas@alpha.example"), StandInServer.dashboard.retired)

        settings.findViewById<View>(R.id.switchPurge).performClick()
        // After one tap the stored purge setting reads false.
        assertFalse(prefs.purgeAuto())
        settings.findViewById<View>(R.id.switchTheme).performClick()
        assertEquals("light", prefs.themeMode())
        // The light theme is stored as light and also applied globally as MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
