package mail.shipbox.app

import android.content.Intent
import java.io.File
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.ui.apkMatchesCheck
import mail.shipbox.app.update.UpdateChecker
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** J16 (update check, download, SHA-256, install intent) and the update hash check. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A fixed pattern, so every run publishes the same bytes: index 9 gives 279, stored as 23
     * after the byte wraps.
     */
    private val apkBytes = ByteArray(4096) { (it * 31).toByte() }

    @Before fun setUp() {
        TestEnv.setUp()
        val apk = File(TestEnv.app.cacheDir, "release.apk").apply { writeBytes(apkBytes) }
        // VERSION_CODE + 1 keeps the offered version above the running one, whatever the build's
        // own code is.
        StandInServer.relay.publishUpdate(apk, BuildConfig.VERSION_CODE + 1, "2.1.55")
    }

    @After fun tearDown() = TestEnv.tearDown()

    @Test fun j16_inboxChecksDownloadsVerifiesAndOpensInstaller() {
        TestEnv.register()
        PreferencesStore(TestEnv.app).setOnboardingDone(true)
        // Makes canRequestPackageInstalls report true, so the inbox may go on to the installer
        // intent.
        shadowOf(TestEnv.app.packageManager).setCanRequestPackageInstalls(true)
        val inbox = Robolectric.buildActivity(InboxActivity::class.java).setup().get()

        var install: Intent? = null
        TestEnv.waitUntil("install intent") {
            // Drains the activity's record of started intents until one is ACTION_VIEW; other
            // starts read on the way are dropped, and the wait repeats while the download runs.
            install = generateSequence { shadowOf(inbox).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Only the URI's last segment is used, resolved inside updatesDir, so the compare also
        // shows that the installer points at a file stored there.
        val apk = File(UpdateChecker(TestEnv.app, "https://app.relayhost.example").updatesDir(), install!!.data!!.lastPathSegment!!)
        assertArrayEquals(apkBytes, apk.readBytes())
        assertTrue(StandInServer.received().any { it.startsWith("GET app.relayhost.example/v1/app/update?versionCode=${BuildConfig.VERSION_CODE}") && it.contains("channel=beta") })
    }

    @Test fun update_wrongHashDeletesDownloadAndNothingOutsideUpdatesDirPasses() {
        val checker = UpdateChecker(TestEnv.app, "https://app.relayhost.example")
        val info = TestEnv.offMain { checker.check(BuildConfig.VERSION_CODE) }
        // Sixty-four zeros form a well-formed SHA-256 hex string that the downloaded bytes do not
        // match.
        val tampered = TestEnv.offMain { checker.downloadAndVerify(info.copy(sha256 = "0".repeat(64))) }
        assertTrue(tampered is UpdateChecker.DownloadResult.HashMismatch)
        // orEmpty covers listFiles giving null when the folder does not exist.
        assertTrue(checker.updatesDir().listFiles().orEmpty().isEmpty())

        val verified = TestEnv.offMain { checker.downloadAndVerify(info) } as UpdateChecker.DownloadResult.Verified
        assertTrue(apkMatchesCheck(verified.apkFile, checker, info.sha256!!))
        // The same digest in uppercase is refused, so the comparison is case-sensitive.
        assertFalse(apkMatchesCheck(verified.apkFile, checker, info.sha256!!.uppercase()))
        val outside = File(TestEnv.app.cacheDir, "release.apk")
        // This file has the same bytes and hash as the verified one, so it is refused only for
        // lying outside updatesDir.
        assertFalse(apkMatchesCheck(outside, checker, info.sha256!!))
    }
}
