/*
 * Checks and requests this app's exemption from battery optimizations. granted reports false when
 * no PowerManager is available, and request prefers the per-package prompt.
 */
package mail.shipbox.app.archive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object StorageBackgroundPermission {
    fun granted(context: Context): Boolean {
        val manager = context.getSystemService(PowerManager::class.java)
        return manager != null && manager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun request(activity: Activity) {
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
        // Falls back to the general optimization settings list when no activity handles the direct
        // request intent.
        if (direct.resolveActivity(activity.packageManager) != null) activity.startActivity(direct)
        else activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
}
