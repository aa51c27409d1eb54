/*
 * Builds a capability payload holding protocol version 5, storage figures and the stored push
 * token when it is not blank. The storage figures are cached for fifteen minutes, shared across
 * calls and guarded by synchronization.
 */
package mail.shipbox.app.archive

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import mail.shipbox.app.data.PreferencesStore
import org.json.JSONObject

object StorageSnapshot {
    private var cached: JSONObject? = null
    private var observed = 0L

    @Synchronized
    fun capabilities(context: Context): JSONObject {
        val now = SystemClock.elapsedRealtime()
        // 15 × 60 × 1000 = 900,000 ms of elapsed realtime must pass before app usage is rescanned.
        if (cached == null || now - observed > 15L * 60L * 1_000L) {
            val stats = StatFs(context.filesDir.absolutePath)
            val roots: List<File> = listOf(context.filesDir, context.getDatabasePath("controlled-archive.sqlite").parentFile)
                .filterNotNull()
                .distinct()
            val used = roots.sumOf { root -> root.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
            cached = JSONObject()
                .put("app_bytes", used)
                .put("free_bytes", stats.availableBytes)
                .put("total_bytes", stats.totalBytes)
            observed = now
        }
        // Copies the cached object so the returned body never shares it.
        val body = JSONObject().put("protocol_version", 5).put("storage", JSONObject(cached.toString()))
        PreferencesStore(context).fcmToken()?.takeIf(String::isNotBlank)?.let { body.put("fcm_token", it) }
        return body
    }
}
