/*
 * Redirects to InboxActivity with the "initial_folder" extra set to "trash". It then finishes
 * itself so it does not stay on the back stack.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

@Deprecated("Use InboxActivity folder trash/spam")
class TrashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, InboxActivity::class.java).putExtra("initial_folder", "trash"))
        finish()
    }
}
