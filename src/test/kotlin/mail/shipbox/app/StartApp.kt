package mail.shipbox.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

/**
 * The start: does the host's part for the app, nothing more. Android is the host and Robolectric
 * stands in for it; the servers are the stand-ins in stubs/. It launches the manifest's
 * MAIN/LAUNCHER intent (SplashActivity, with the ShipBoxApp application) and opens each screen
 * the app itself starts, printing its name and visible texts. On this fresh install the
 * first-run screens are passed by pressing their real buttons; outside the app it does only
 * what a person does there: sign in on the web dashboard and publish the domain's DNS records.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    private val domain = "minhaempresa.example"
    private var toastsShown = 0
    private val shown = mutableListOf<ActivityController<Activity>>()
    private val queue = mutableListOf<Intent>()

    @Test
    fun start() {
        StandInServer.start()
        var screen = open(requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)))

        while (screen !is mail.shipbox.app.ui.IntroActivity) screen = open(next())
        // Through the slides to the last one's "Começar".
        repeat(2) {
            press(screen, R.id.btnNext)
            show(screen)
        }
        press(screen, R.id.btnNext)

        screen = open(next())
        press(screen, R.id.btnWebConnection)
        val browser = next(outside = true)
        println("\n[navegador] ${browser.data}")
        println("[pessoa] entra na conta no dashboard; o aparelho fica ligado a ela")
        val code = requireNotNull(browser.data?.getQueryParameter("connect_app"))
        StandInServer.dashboard.approveConnection(code, "acc_inicio", null)
        val finish = screen.findViewById<View>(R.id.btnFinishConnection)
        waitFor { finish.visibility == View.VISIBLE }
        show(screen)
        press(screen, R.id.btnFinishConnection)

        // The inbox sends a device with no mailbox on to domain setup.
        while (screen !is mail.shipbox.app.ui.DomainSetupActivity) screen = open(next())
        screen.findViewById<EditText>(R.id.inputDomain).setText(domain)
        show(screen)
        press(screen, R.id.btnContinue)

        screen = open(next())
        val cards = screen.findViewById<ViewGroup>(R.id.dnsCards)
        waitFor { cards.childCount > 0 }
        show(screen)
        val verify = screen.findViewById<TextView>(R.id.btnVerify)
        StandInServer.relay.dns.publishRecords(domain)
        println("\n[pessoa] publica os registros DNS de $domain no provedor")
        press(screen, R.id.btnVerify)
        waitFor { verify.text == app.getString(R.string.btn_go_inbox) }
        show(screen)
        press(screen, R.id.btnVerify)

        screen = open(next())
        check(screen is mail.shipbox.app.ui.InboxActivity) { "a partida não chegou à caixa de entrada" }
    }

    /**
     * Builds the screen an intent names and prints it, as the host does: a screen that finishes
     * while being created is not started, and the screens that finished before are destroyed.
     */
    private fun open(intent: Intent): Activity {
        shown.filter { it.get().isFinishing }.forEach {
            if ((it.get() as ComponentActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) it.pause().stop()
            it.destroy()
            shown.remove(it)
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        controller.create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        shown += controller
        show(controller.get())
        return controller.get()
    }

    /**
     * The next screen the app starts. Screens of other apps (the browser, the system's permission
     * dialog) are only named, and skipped unless [outside] asks for one of them.
     */
    private fun next(outside: Boolean = false): Intent {
        while (true) {
            // The host's record hands the newest start first; they are shown in the order made.
            waitFor {
                generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().let(queue::addAll)
                queue.isNotEmpty()
            }
            val started = queue.removeAt(0)
            val ours = started.component?.packageName == app.packageName
            println("\n-> ${if (ours) started.component!!.shortClassName else "[fora do app] ${started.action}"}")
            if (ours != outside) return started
        }
    }

    private fun press(screen: Activity, id: Int) {
        val button = screen.findViewById<TextView>(id)
        println("[toque] ${button.text}")
        button.performClick()
        idle()
    }

    /** Lets the main thread run its due work and the clock move on, while network calls finish. */
    private fun waitFor(seconds: Long = 30, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "a tela não avançou em $seconds s" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(activity: Activity) {
        idle()
        println("\n== ${activity.javaClass.simpleName} ==")
        if (activity.isFinishing) println("  (fecha ao abrir e passa adiante)")
        texts(activity.window.decorView).forEach { println("  $it") }
        if (ShadowToast.shownToastCount() > toastsShown) println("  [aviso] ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
