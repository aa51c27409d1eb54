/*
 * Starts pairing by launching ConnectAppActivity from the given activity; no dialog is shown.
 */
package mail.shipbox.app.archive

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import mail.shipbox.app.ui.ConnectAppActivity

object ArchivePairingDialog {
    fun show(activity: AppCompatActivity) = activity.startActivity(Intent(activity, ConnectAppActivity::class.java))
}
