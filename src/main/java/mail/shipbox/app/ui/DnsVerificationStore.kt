/*
 * Persists, per account and domain, when a DNS verification run started and when it was last
 * checked, in private shared preferences, until finish removes both entries.
 */
package mail.shipbox.app.ui

import android.content.Context

class DnsVerificationStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("shipbox_dns_verification", Context.MODE_PRIVATE)

    /**
     * Lowercasing the domain makes case variants share one entry; e.g. account a1 and Example.COM
     * give a1|example.com.
     */
    private fun key(accountId: String?, domain: String) = "${accountId.orEmpty()}|${domain.lowercase()}"

    /**
     * Both readers return 0 when no run has started or no check was recorded.
     */
    fun startedAt(accountId: String?, domain: String): Long = prefs.getLong("started:${key(accountId, domain)}", 0L)
    fun lastCheckedAt(accountId: String?, domain: String): Long = prefs.getLong("checked:${key(accountId, domain)}", 0L)

    /** Starts, without resetting, the current verification run for one account/domain. */
    fun start(accountId: String?, domain: String) {
        val id = key(accountId, domain)
        // An existing start time is kept, so repeated starts preserve the original moment.
        if (prefs.getLong("started:$id", 0L) > 0L) return
        prefs.edit().putLong("started:$id", System.currentTimeMillis()).apply()
    }

    fun recordCheck(accountId: String?, domain: String) {
        prefs.edit().putLong("checked:${key(accountId, domain)}", System.currentTimeMillis()).apply()
    }

    fun finish(accountId: String?, domain: String) {
        val id = key(accountId, domain)
        prefs.edit().remove("started:$id").remove("checked:$id").apply()
    }
}
