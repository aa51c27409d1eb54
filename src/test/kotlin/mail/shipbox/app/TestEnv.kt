package mail.shipbox.app

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.Processor
import androidx.work.impl.Scheduler
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.SessionBootstrap
import mail.shipbox.app.data.SessionConfig
import mail.shipbox.app.net.PresenceSnapshot
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.StandInServer

/**
 * What every test shares: the stand-ins, a fresh app state, a mailbox registered through the
 * app's own SessionBootstrap, the system's part for started services, and bounded waits.
 * Robolectric keeps static state between tests of one sandbox, so setUp clears the singletons
 * (database, presence snapshot, WorkManager, AppCompat's and FileProvider's caches) that outlive a test.
 */
object TestEnv {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    private val services = LinkedHashMap<Class<*>, ServiceController<Service>>()
    private var startId = 0

    /** Call from @Before. */
    fun setUp() {
        freshScreens()
        StandInServer.start()
        StandInServer.reset()
        AppDatabase.reset(app)
        PresenceSnapshot.publish(app, PresenceSnapshot.Phase.IDLE, presenceBound = false)
        services.clear()
        // A fresh WorkManager on an in-memory database and no schedulers: enqueued work is recorded
        // (see [work]) and a test runs a worker through its own entry, as no job scheduler runs here.
        val direct = Executor { it.run() }
        val configuration = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
        val tasks = WorkManagerTaskExecutor(direct)
        val database = WorkDatabase.create(app, tasks.backgroundExecutor, true)
        val schedulers = emptyList<Scheduler>()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, configuration, tasks, database, schedulers,
                Processor(app, configuration, tasks, database, schedulers)),
        )
        shadowOf(app).clearStartedServices()
        // As in a new process: AppCompat would recreate an earlier test's screens on a night-mode
        // change, and FileProvider would keep resolving an earlier test's files folder.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            .apply { isAccessible = true }.let { (it.get(null) as MutableCollection<*>).clear() }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Call from @After: destroys the screens [open] and the services [runServices] created (closing their sockets). */
    fun tearDown() {
        freshScreens()
        services.values.reversed().forEach { runCatching { it.destroy() } }
        services.clear()
        idle()
    }

    /** Registers domain/local through SessionBootstrap.connect, as DomainSetupActivity does. */
    fun register(domain: String = "alpha.example", local: String = "contato", addAccount: Boolean = false): SessionConfig =
        (SessionBootstrap.connect(app, domain, local, addAccount) as SessionBootstrap.ConnectOutcome.NewDomain).config

    /**
     * The system's part: hands each service start the app asked for to its (one) service instance,
     * creating it first. [only] limits it to those classes; other starts are dropped, as a refused
     * background start would be.
     */
    fun runServices(vararg only: Class<out Service>) {
        val shadow = shadowOf(app)
        while (true) {
            val intent: Intent = shadow.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            if (only.isNotEmpty() && type !in only) continue
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs what is due on the main looper (posts, broadcasts). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to [timeoutMs] for [condition], running the main looper meanwhile; fails naming [what]. */
    fun waitUntil(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for: $what")
            Thread.sleep(50)
        }
    }

    /** Runs a blocking call of the app off the main thread, as its callers do, and returns its result. */
    fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        kotlin.concurrent.thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /** The recorded WorkManager requests of a unique work name. */
    fun work(uniqueName: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get()
}
