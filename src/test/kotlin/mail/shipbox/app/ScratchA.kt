package mail.shipbox.app

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchA {
    @Test fun t() {
        val app = RuntimeEnvironment.getApplication()
        println("uiMode before=" + Integer.toHexString(app.resources.configuration.uiMode))
        val c = Robolectric.buildActivity(mail.shipbox.app.ui.SplashActivity::class.java).setup()
        println("uiMode after=" + Integer.toHexString(c.get().resources.configuration.uiMode) + " finishing=" + c.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        while (true) { val i = shadowOf(app).nextStartedActivity ?: break; println("started " + i.component + " " + i.extras) }
    }
}
