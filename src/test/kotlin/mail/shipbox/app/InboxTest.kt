/*
 * Drives the inbox screen and app start under Robolectric against a shared test environment. Each
 * test resets that environment in setUp, registers one or more accounts, seeds messages with
 * receive, then acts on real views. After each UI action the test reads MailRepository back by
 * message id, so folder moves are checked in storage and not only on screen. The third test also
 * covers start-up: the night theme, the trash purge that runs when the inbox opens, and which
 * notification channels remain afterwards.
 */
package mail.shipbox.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import mail.shipbox.app.data.AppDatabase
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.notify.NotificationHelper
import mail.shipbox.app.ui.InboxActivity
import mail.shipbox.app.ui.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J6 (the inbox) and J20 (trash auto-purge, theme, notification channels). */
@RunWith(RobolectricTestRunner::class)
class InboxTest {
    /**
     * Declared with a getter, so every access builds a fresh MailRepository over whatever
     * TestEnv.app is at that moment, rather than one captured when the test instance was created.
     */
    private val repo get() = MailRepository(TestEnv.app)

    @Before fun setUp() {
        TestEnv.setUp()
        // Granted up front so that notification code running during these tests is not blocked by
        // the runtime notification permission.
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = TestEnv.tearDown()

    /**
     * Null when the message no longer exists. This is how the empty-trash and purge checks tell a
     * deleted message from a moved one.
     */
    private fun folderOf(id: String) = repo.getMessage(id)?.folder

    @Test
    fun inboxSearchesFiltersSwipesSelectsAndEmptiesTrash() {
        TestEnv.register()
        val meeting = receive("Reunião de segunda")
        val invoice = receive("Fatura de março")
        repo.markRead(invoice, true)
        val inbox = open<InboxActivity>()
        val list = inbox.findViewById<RecyclerView>(R.id.list)
        fun shown() = list.adapter!!.itemCount
        // Both seeded messages show with no filter. Marking the invoice read sets up the unread
        // chip check further down.
        assertEquals(2, shown())

        inbox.findViewById<EditText>(R.id.searchInput).setText("Fatura")
        // Search narrows as the text changes, leaving only the subject that contains Fatura.
        assertEquals(1, shown())
        assertTrue(screenText().contains("Fatura de março"))
        inbox.findViewById<EditText>(R.id.searchInput).setText("")
        // The search is cleared first so that the count of 1 comes from the unread chip alone,
        // with the invoice already read. The second click below turns the chip off before the
        // swipe steps.
        inbox.findViewById<View>(R.id.chipUnread).performClick()
        assertEquals(1, shown())
        inbox.findViewById<View>(R.id.chipUnread).performClick()

        // Swipe right archives the top row; undo puts it back.
        val config = PreferencesStore(TestEnv.app).load()
        // Takes the first message as the repository lists it for the account's default identity.
        // This relies on that order matching the adapter, so that row 0 is this message.
        val top = repo.listMessages(config.accountId!!, repo.getDefaultIdentity(config.accountId!!)!!.id).first().id
        swipe(list, 0, right = true)
        assertEquals("archive", folderOf(top))
        press("Desfazer")
        assertEquals("inbox", folderOf(top))

        // Long press selects a row; the selection's delete moves it to the trash.
        settle()
        // settle lets the list lay out again after the undo, since
        // findViewHolderForAdapterPosition returns null for a row that has no bound view holder.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        inbox.findViewById<View>(R.id.btnSelectionDelete).performClick()
        press("Excluir")
        // Which message went to the trash depends on row order, so the check sorts the two folders
        // instead of naming a message.
        assertEquals(listOf("inbox", "trash"), listOf(meeting, invoice).map { folderOf(it).orEmpty() }.sorted())

        inbox.findViewById<View>(R.id.folderPicker).performClick()
        // The menu entry carries the trash count, which is 1 after the delete above.
        press("Lixeira (1)")
        assertEquals("Lixeira", inbox.findViewById<TextView>(R.id.folderTitle).text.toString())
        assertEquals(1, shown())
        inbox.findViewById<View>(R.id.folderPicker).performClick()
        press("Esvaziar") // the menu's entry, then the dialog's confirmation
        press("Esvaziar")
        assertEquals("1 mensagens excluídas", ShadowToast.getTextOfLatestToast())
        assertEquals(0, shown())
        // Emptying deletes the row outright, so exactly one of the two ids no longer resolves.
        assertEquals(1, listOf(meeting, invoice).count { folderOf(it) == null })
    }

    @Test
    fun accountSwitcherShowsAnotherMailbox() {
        TestEnv.register("alpha.example")
        receive("Só para alpha")
        TestEnv.register("beta.example", addAccount = true)
        val inbox = open<InboxActivity>()
        val email = inbox.findViewById<TextView>(R.id.accountEmail)
        // The account added last, beta, is the one shown, so its list is empty; alpha's message
        // appears only after switching.
        assertEquals("contato@beta.example", email.text.toString())
        assertEquals(0, inbox.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)

        inbox.findViewById<View>(R.id.accountChip).performClick()
        press("contato@alpha.example")
        assertEquals("contato@alpha.example", email.text.toString())
        // The switch is also stored as the mailbox in PreferencesStore, not just shown in the
        // header.
        assertEquals("contato@alpha.example", PreferencesStore(TestEnv.app).load().mailbox)
        assertTrue(screenText().contains("Só para alpha"))
    }

    @Test
    fun startAppliesTheThemeAndOpeningPurgesOldTrashAndKeepsOnlyTheMailChannel() {
        val notifications = TestEnv.app.getSystemService(NotificationManager::class.java)
        // A channel under CHANNEL_WAKE is created before start so the test can see that opening
        // the app removes it.
        notifications.createNotificationChannel(
            NotificationChannel(NotificationHelper.CHANNEL_WAKE, "antigo", NotificationManager.IMPORTANCE_LOW),
        )
        TestEnv.register()
        val old = receive("Promoção antiga")
        val recent = receive("Recibo recente")
        repo.moveToTrash(old)
        repo.moveToTrash(recent)
        // The first one went to the trash 40 days ago.
        AppDatabase.get(TestEnv.app).writableDatabase
            .execSQL("UPDATE messages SET updated_at = ? WHERE id = ?", arrayOf("2020-01-01T00:00:00.000Z", old))

        // Opening SplashActivity sets the app-wide night mode, which is read from
        // AppCompatDelegate's default rather than from a view.
        open<SplashActivity>()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // The inbox opened on the outbox, as the send-failure notice opens it.
        open<InboxActivity>(Intent(TestEnv.app, InboxActivity::class.java).putExtra(InboxActivity.EXTRA_INITIAL_FOLDER, "outbox"))
        // The purge goes by updated_at: the backdated message is deleted, while the one trashed
        // just now stays in the trash.
        assertNull(repo.getMessage(old))
        assertEquals("trash", folderOf(recent))
        assertEquals("1 mensagens antigas removidas da lixeira", ShadowToast.getTextOfLatestToast())
        // Only the mail channel remains, at high importance, so the wake channel created above has
        // been deleted.
        assertEquals(
            listOf(NotificationHelper.CHANNEL_MAIL),
            notifications.notificationChannels.map { it.id },
        )
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(NotificationHelper.CHANNEL_MAIL).importance)
    }
}
