package mail.shipbox.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import java.util.concurrent.atomic.AtomicInteger

/**
 * The application: tracks whether any screen is visible, for the notices that only show in the
 * foreground, and gives WorkManager its configuration on first use.
 */
class ShipBoxApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.incrementAndGet()
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities.decrementAndGet()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * WorkManager initializes itself on demand from this, since the manifest carries no
     * startup provider for it.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        private val startedActivities = AtomicInteger(0)

        /** True while at least one activity is started (visible). */
        fun isInForeground(): Boolean = startedActivities.get() > 0
    }
}
