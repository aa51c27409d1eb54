/*
 * Shows a long toast with trimmed text, posted to the main looper so any thread can call it; blank
 * messages are dropped, and so are calls made while the app is not in the foreground.
 */
package mail.shipbox.app.notify

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import mail.shipbox.app.ShipBoxApp

object InAppNotice {

    fun toast(context: Context, message: String) {
        val text = message.trim()
        if (text.isEmpty()) return
        if (!ShipBoxApp.isInForeground()) return
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(app, text, Toast.LENGTH_LONG).show()
        }
    }
}
