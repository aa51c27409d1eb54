/*
 * Splash screen that waits 400 ms on the main looper, then routes to intro, connect, onboarding or
 * inbox from stored flags, checked in that order. Before routing, and again for intents delivered
 * to a running instance, it reads the intent extras for an FCM payload. Domain-ready or wake
 * events are handed to FcmMessagingService with source "notif_open".
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import mail.shipbox.app.R
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.notify.FcmMessagingService

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SafeArea.apply(this)

        val store = PreferencesStore(this)
        ThemeHelper.applyFromPrefs(store)

        maybeHandleFcmWake(intent, store)

        // This is computed once from the launch intent, so a later onNewIntent does not change
        // where the delayed route goes.
        val domainReady = isDomainReadyIntent(intent)

        Handler(Looper.getMainLooper()).postDelayed({
            // Applying the theme above recreates this screen when the mode changes; only the
            // living instance navigates, else the next screen opens twice.
            if (isDestroyed) return@postDelayed
            // The order decides ties: a domain-ready intent on a device not yet bootstrapped goes
            // to ConnectAppActivity without the extra flags.
            val dest = when {
                !store.introSeen() -> IntroActivity::class.java
                !store.isBootstrapped() -> ConnectAppActivity::class.java
                domainReady || !store.onboardingDone() -> OnboardingActivity::class.java
                else -> InboxActivity::class.java
            }
            val intent = Intent(this, dest)
            // The extras are added only when onboarding was picked and the intent was
            // domain-ready.
            if (domainReady && dest == OnboardingActivity::class.java) {
                intent.putExtra("mail.shipbox.app.EXTRA_FROM_DOMAIN_READY", true)
                intent.putExtra("mail.shipbox.app.EXTRA_FROM_SETTINGS", true)
            }
            startActivity(intent)
            // Finishing keeps the splash out of the back stack.
            finish()
        }, 400)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle wake payloads delivered to an already running instance.
        setIntent(intent)
        maybeHandleFcmWake(intent, PreferencesStore(this))
    }

    /** Tap-wake: FCM data wake (+ optional domain_ready deep-link). */
    private fun maybeHandleFcmWake(intent: Intent?, prefs: PreferencesStore) {
        if (intent == null) {
            return
        }
        val extras = intent.extras ?: return
        // A non-blank "action" wins, and a blank or missing one falls back to "type".
        val type = extras.getString("action").orEmpty().ifBlank {
            extras.getString("type").orEmpty()
        }
        val wakeId = extras.getString("wake_id").orEmpty()
        val reason = extras.getString("reason").orEmpty()
        // Any Google message key, a non-blank wake_id or a type of "wake" (ignoring case) marks
        // the extras as an FCM payload, and anything else is ignored.
        val isFcmPayload = extras.containsKey("google.message_id") ||
            extras.containsKey("google.sent_time") ||
            wakeId.isNotBlank() ||
            type.equals("wake", true)
        if (!isFcmPayload) {
            return
        }
        if (!prefs.isBootstrapped()) {
            Log.w(TAG, "FCM tap wake ignored: not bootstrapped")
            return
        }
        // Domain-ready is checked before wake and returns early. An absent domain is passed as an
        // empty string.
        val isDomainReady =
            type.equals("domain_ready", true) ||
                reason.equals("dns_live", true)
        if (isDomainReady) {
            val domain = extras.getString("domain").orEmpty()
            FcmMessagingService.handleDomainReady(applicationContext, domain, "notif_open")
            return
        }
        // An empty type counts as a wake, so a Google-keyed payload with neither action nor type
        // triggers handleWake.
        val isWake =
            type.isEmpty() ||
                type.equals("wake", true) ||
                type.equals("reconnect", true) ||
                wakeId.isNotBlank()
        if (!isWake) {
            return
        }
        val deviceId = prefs.load().deviceId
        Log.i(
            TAG,
            "FCM tap/open wake device_id=$deviceId wake_id=${wakeId.ifBlank { "-" }}",
        )
        FcmMessagingService.handleWake(
            applicationContext,
            deviceId,
            wakeId,
            reason,
            "notif_open",
        )
    }

    /**
     * This uses the same action/type and reason test as maybeHandleFcmWake but skips the FCM and
     * bootstrap checks, so any intent with these extras counts as domain-ready for routing.
     */
    private fun isDomainReadyIntent(intent: Intent?): Boolean {
        val extras = intent?.extras ?: return false
        val type = extras.getString("action").orEmpty().ifBlank {
            extras.getString("type").orEmpty()
        }
        val reason = extras.getString("reason").orEmpty()
        return type.equals("domain_ready", true) || reason.equals("dns_live", true)
    }
}
