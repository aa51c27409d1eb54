/*
 * Shows the active mailbox's messages one folder at a time and routes every list action (open,
 * swipe, multi-select, outbox repair, account switch, app update) through MailRepository and
 * PreferencesStore. refresh() is the single redraw path: it reads the saved session, resolves the
 * identity, queries the repository with the current folder, search text and unread filter, and
 * hands the rows to MessageAdapter. The adapter reports taps back through lambdas that read this
 * activity's state at bind time, so changing a field and notifying the adapter is enough to
 * restyle rows. Sheets, swipes and dialogs change data in the repository and then call refresh().
 * onStart registers a broadcast receiver and starts a 15-second outbox poll, and onStop tears both
 * down.
 */
package mail.shipbox.app.ui

import android.Manifest
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.R
import mail.shipbox.app.data.Account
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.MessageRow
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.data.isDnsPending
import mail.shipbox.app.data.isRelayAccepted
import mail.shipbox.app.net.DnsApiClient
import mail.shipbox.app.net.MailPresenceService
import mail.shipbox.app.net.PresenceSnapshot
import mail.shipbox.app.notify.FcmMessagingService
import mail.shipbox.app.notify.NotificationHelper
import mail.shipbox.app.update.UpdateChecker
import mail.shipbox.app.worker.AutoCopilotWorker
import mail.shipbox.app.worker.OutboxWorker
import org.json.JSONArray

/**
 * Views and the adapter are lateinit and are bound only after the bootstrap check in onCreate, so
 * anything that can run before that point (onNewIntent, the FCM handler) checks isInitialized
 * instead of touching them.
 */
class InboxActivity : AppCompatActivity() {

    /**
     * prefs and repo are assigned before the bootstrap check, unlike the views, so the FCM handler
     * and the first-run redirect can both use them.
     */
    private lateinit var prefs: PreferencesStore
    private lateinit var repo: MailRepository
    private lateinit var adapter: MessageAdapter

    private lateinit var accountEmail: TextView
    private lateinit var accountInitial: TextView
    private lateinit var folderTitle: TextView
    private lateinit var empty: TextView
    private lateinit var list: RecyclerView
    private lateinit var chipUnread: MaterialButton
    private lateinit var searchInput: EditText

    /**
     * The next three fields are the list filter state. They are read only by refresh(), so every
     * change to them must be followed by a refresh() call to take effect.
     */
    private var unreadOnly = false
    private var searchQuery: String = ""
    private var currentFolder: String = FOLDER_INBOX
    /**
     * Message ids picked in multi-select, kept in the order they were tapped. Outside selection
     * mode the set is kept empty, and refresh() prunes it to the rows that are still visible.
     */
    private val selectedIds = linkedSetOf<String>()
    /**
     * While true, taps toggle selection instead of opening a message, swipes are disabled, and
     * pull-to-refresh is off.
     */
    private var selectionMode = false

    /**
     * Starts disabled so Back behaves normally. enterSelection/exitSelection flip isEnabled, so
     * Back leaves selection mode before it leaves the screen.
     */
    private val backToExitSelection = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            exitSelection()
        }
    }
    private lateinit var accountChip: View
    private lateinit var outboxUnsentBanner: View
    private lateinit var dnsPendingBanner: View
    private lateinit var copilotChip: View
    private lateinit var copilotDot: View
    private lateinit var folderPicker: View
    private lateinit var nodeDot: View
    private lateinit var reloadDot: View
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var storageBar: ProgressBar
    private lateinit var storageLabel: TextView
    private lateinit var reloadChip: View
    private lateinit var reloadLabel: View
    private lateinit var selectionBar: View
    private lateinit var searchRow: View
    private lateinit var selectionCount: TextView
    private lateinit var btnSelectAll: MaterialButton
    /**
     * Re-entry guard for refreshMailbox(). It is set when the spinner starts and cleared by the
     * delayed coroutine or by onStop.
     */
    private var refreshing = false

    private var refreshAnimator: ObjectAnimator? = null
    /**
     * Handle of the periodic outbox-attention poll started in onStart. It is cancelled before a
     * new one starts, so only one poll runs at a time.
     */
    private var outboxWatch: Job? = null
    /**
     * Last result of renderOutboxAttention(). The outbox banner's click handler reads it to learn
     * which message to act on.
     */
    private var outboxAttention: MailRepository.OutboxAttention? = null

    /**
     * Wall-clock time of the last DNS recheck. It starts at 0, so the first onResume always passes
     * the 30-second throttle.
     */
    private var lastDnsRecheckAtMs = 0L
    /**
     * APK path and expected hash held while the user is sent to the unknown-sources settings
     * screen. They are written to the saved-state bundle, so they survive the activity being
     * recreated in the meantime.
     */
    private var pendingUpdatePath: String? = null
    private var pendingUpdateHash: String? = null
    /**
     * Registered as a field initialiser because activity-result launchers must be registered
     * before the activity reaches STARTED. The result code is ignored; resumeVerifiedUpdate()
     * re-checks the install permission itself.
     */
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { resumeVerifiedUpdate() }

    /**
     * Receives every action registered in onStart. Any of them triggers a full refresh, and a
     * non-blank message_id extra also queues AutoCopilotWorker for that message first.
     */
    private val mailReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val id = intent?.getStringExtra("message_id")
            if (!id.isNullOrBlank()) AutoCopilotWorker.runAsync(this@InboxActivity, id)
            refresh()
        }
    }

    /**
     * Order matters here: prefs must exist before maybeHandleFcmWake (it returns early otherwise),
     * and the bootstrap redirect must come before any view lookup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)
        repo = MailRepository(this)
        prefs = PreferencesStore(this)
        // Restores an update that was waiting on the install-permission screen when the activity
        // was recreated; null on a fresh start.
        pendingUpdatePath = savedInstanceState?.getString(STATE_PENDING_UPDATE_PATH)
        pendingUpdateHash = savedInstanceState?.getString(STATE_PENDING_UPDATE_HASH)
        maybeHandleFcmWake(intent)
        requestPushPermissionIfNeeded()

        // Only known folder keys are accepted. For example, an extra of "junk" or no extra at all
        // falls back to the inbox.
        currentFolder = intent.getStringExtra(EXTRA_INITIAL_FOLDER)
            ?.takeIf { it in FOLDER_ORDER }
            ?: FOLDER_INBOX
        // Opening straight into the outbox dismisses the send-failure notification, since the user
        // is now looking at the failed items.
        if (currentFolder == FOLDER_OUTBOX) {
            NotificationHelper(this).cancelSendFailed()
        }

        // Without a bootstrapped setup the activity finishes here. The views and adapter stay
        // uninitialised, which is why onNewIntent guards on folderTitle.
        if (!prefs.isBootstrapped()) {
            startActivity(Intent(this, DomainSetupActivity::class.java))
            finish()
            return
        }

        SafeArea.apply(this)

        empty = findViewById(R.id.empty)
        list = findViewById(R.id.list)
        accountChip = findViewById(R.id.accountChip)
        outboxUnsentBanner = findViewById(R.id.outboxUnsentBanner)
        dnsPendingBanner = findViewById(R.id.dnsPendingBanner)
        accountEmail = findViewById(R.id.accountEmail)
        accountInitial = findViewById(R.id.accountInitial)
        copilotChip = findViewById(R.id.copilotChip)
        copilotDot = findViewById(R.id.copilotDot)
        folderPicker = findViewById(R.id.folderPicker)
        folderTitle = findViewById(R.id.folderTitle)
        nodeDot = findViewById(R.id.nodeDot)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        storageBar = findViewById(R.id.storageBar)
        storageLabel = findViewById(R.id.storageLabel)
        chipUnread = findViewById(R.id.chipUnread)
        searchInput = findViewById(R.id.searchInput)
        reloadChip = findViewById(R.id.reloadChip)
        reloadLabel = findViewById(R.id.reloadLabel)
        reloadDot = findViewById(R.id.reloadDot)
        selectionBar = findViewById(R.id.selectionBar)
        searchRow = findViewById(R.id.searchRow)
        selectionCount = findViewById(R.id.selectionCount)
        btnSelectAll = findViewById(R.id.btnSelectAll)

        // Tied to this activity's lifecycle, so the callback is dropped automatically when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backToExitSelection)

        // The adapter gets lambdas rather than values, so each bind sees the current folder and
        // selection state without the adapter being rebuilt.
        adapter = MessageAdapter(
            folderProvider = { currentFolder },
            isSelecting = { selectionMode },
            isSelected = { id -> selectedIds.contains(id) },
            onClick = { row ->
                if (selectionMode) {
                    toggleSelection(row.id)
                } else {
                    openMessage(row)
                }
            },
            onLongClick = { row ->
                if (selectionMode) {
                    toggleSelection(row.id)
                } else {
                    enterSelection(row.id)
                }
            },
        )
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        attachArchiveSwipe()

        findViewById<MaterialButton>(R.id.btnSelectionCancel).setOnClickListener {
            exitSelection()
        }
        btnSelectAll.setOnClickListener {
            toggleSelectAll()
        }
        findViewById<MaterialButton>(R.id.btnSelectionDelete).setOnClickListener {
            showSelectionActions()
        }

        accountChip.setOnClickListener { openAccountSwitcher() }
        // Sends the user back into onboarding in settings mode to finish DNS for a domain that is
        // not live yet.
        dnsPendingBanner.setOnClickListener {
            startActivity(
                Intent(this, OnboardingActivity::class.java)
                    .putExtra("mail.shipbox.app.EXTRA_FROM_SETTINGS", true),
            )
        }
        // The banner acts only while its message still exists and its outbox job is not "sent". A
        // missing job also counts as unsent, because null?.state != "sent" is true. In every other
        // case refresh() re-evaluates, which normally hides a stale banner.
        outboxUnsentBanner.setOnClickListener {
            val attention = outboxAttention ?: return@setOnClickListener
            val messageId = attention.messageId ?: return@setOnClickListener
            val message = repo.getMessage(messageId)
            if (message != null) {
                val job = repo.getOutboxJobForMessage(messageId)
                if (job?.state != "sent") {
                    showOutboxActions(message, attention)
                    return@setOnClickListener
                }
            }
            refresh()
        }
        copilotChip.setOnClickListener {
            startActivity(Intent(this, CopilotActivity::class.java))
        }
        folderPicker.setOnClickListener { openFolderNavigation() }
        swipeRefresh.setColorSchemeResources(R.color.coffee_accent)
        // Requires an 88 dp pull before a sync starts, so short vertical drags on rows don't
        // trigger it.
        swipeRefresh.setDistanceToTriggerSync(dp(88))
        swipeRefresh.setOnRefreshListener { refreshMailbox() }
        reloadChip.setOnClickListener { refreshMailbox() }

        findViewById<MaterialButton>(R.id.btnBrandNav).setOnClickListener { openFolderNavigation() }
        findViewById<MaterialButton>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.btnCompose).setOnClickListener {
            startActivity(Intent(this, ComposerActivity::class.java))
        }

        // Toggles the unread-only filter, restyles the chip to match, and reloads the list.
        chipUnread.setOnClickListener {
            unreadOnly = !unreadOnly
            styleUnreadChip()
            refresh()
        }
        styleUnreadChip()

        // Every keystroke refreshes with the whole current text; there is no debounce.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString().orEmpty()
                refresh()
            }
        })

        MailPresenceService.start(this)
        // When an install was parked waiting for permission, no new silent check runs, so a second
        // download can't race the pending one.
        if (pendingUpdatePath == null) {
            checkForUpdate(silent = true)
        }
    }

    /**
     * Handles re-delivery to a running instance. setIntent makes later getIntent() calls see the
     * new intent; the FCM extras are handled first, and an intent with no valid folder extra
     * changes nothing else.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        maybeHandleFcmWake(intent)
        val folder = intent.getStringExtra(EXTRA_INITIAL_FOLDER)?.takeIf { it in FOLDER_ORDER } ?: return
        exitSelection()
        currentFolder = folder
        if (folder == FOLDER_OUTBOX) {
            NotificationHelper(this).cancelSendFailed()
        }
        // The activity may have finished in onCreate before binding views (the bootstrap
        // redirect), so the UI is touched only when the views exist.
        if (::folderTitle.isInitialized) {
            folderTitle.text = folderLabel(folder)
            refresh()
        }
    }

    /**
     * Dispatches push-notification taps by their extras. Domain-ready handling wins and returns
     * early, so a payload carrying both a domain-ready marker and a wake_id is treated only as
     * domain-ready.
     */
    private fun maybeHandleFcmWake(intent: Intent?) {
        if (intent == null || !::prefs.isInitialized) return
        val extras = intent.extras ?: return
        // The "action" key is preferred and "type" is the fallback. For example, action absent and
        // type "wake" gives action "wake".
        val action = extras.getString("action").orEmpty().ifBlank {
            extras.getString("type").orEmpty()
        }
        val wakeId = extras.getString("wake_id").orEmpty()
        val reason = extras.getString("reason").orEmpty()
        if (action.equals("domain_ready", ignoreCase = true) || reason.equals("dns_live", ignoreCase = true)) {
            val domain = extras.getString("domain").orEmpty()
            FcmMessagingService.handleDomainReady(applicationContext, domain, "inbox_notif_open")
            startActivity(
                Intent(this, OnboardingActivity::class.java)
                    .putExtra("mail.shipbox.app.EXTRA_FROM_DOMAIN_READY", true)
                    .putExtra("mail.shipbox.app.EXTRA_FROM_SETTINGS", true),
            )
            return
        }
        // A wake is recognised either by a non-blank wake_id or by action "wake". The wake id may
        // therefore be an empty string when only the action matched.
        if (wakeId.isNotBlank() || action.equals("wake", ignoreCase = true)) {
            val config = prefs.load()
            FcmMessagingService.handleWake(
                applicationContext,
                config.deviceId,
                wakeId,
                reason,
                "inbox_notif_open",
            )
        }
    }

    /**
     * Installs the left/right swipe gesture that archives, trashes or restores a row, and paints a
     * coloured label behind the row while it slides.
     */
    private fun attachArchiveSwipe() {
        val accent = ContextCompat.getColor(this, R.color.coffee_accent)
        val danger = ContextCompat.getColor(this, R.color.coffee_danger)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(this@InboxActivity, R.color.coffee_accent_text)
            // Text size is in pixels, so 13 sp is scaled by scaledDensity to follow the user's
            // font-size setting.
            textSize = 13f * resources.displayMetrics.scaledDensity
            typeface = Typeface.DEFAULT_BOLD
        }
        val archiveLabel = getString(R.string.swipe_archive)
        val trashLabel = getString(R.string.swipe_trash)
        val restoreLabel = getString(R.string.swipe_restore)

        // 0 disables drag-reordering; both horizontal directions are swipeable.
        val callback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
        ) {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int {
                // Returning no movement flags disables swiping for every row while selection mode
                // is on.
                if (selectionMode) return 0
                return super.getMovementFlags(recyclerView, viewHolder)
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                // Pull-to-refresh is disabled while a row is being swiped, so the vertical gesture
                // can't fire mid-swipe, and it comes back only at idle outside selection mode.
                swipeRefresh.isEnabled = actionState == ItemTouchHelper.ACTION_STATE_IDLE && !selectionMode
                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ) = false

            // The row is removed from the adapter immediately, before the repository call, so it
            // animates out. The list is reloaded from the repository only when the user taps Undo
            // or on the next refresh().
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val pos = viewHolder.bindingAdapterPosition
                // The holder can lose its adapter position if the data changed during the gesture;
                // such a swipe is ignored.
                if (pos == RecyclerView.NO_POSITION) return
                val row = adapter.getItem(pos) ?: return
                adapter.removeAt(pos)
                updateEmptyVisibility()
                // A row counts as trash/archive/spam if either the folder being viewed or the
                // row's own folder says so.
                val inTrash = currentFolder == FOLDER_TRASH || row.folder == FOLDER_TRASH
                val inArchive = currentFolder == FOLDER_ARCHIVE || row.folder == FOLDER_ARCHIVE
                val inSpam = currentFolder == FOLDER_SPAM || row.folder == FOLDER_SPAM
                // Cases are tested in order. Trash or spam restores to the inbox in either
                // direction. Archive sends a left swipe to trash and a right swipe back to the
                // inbox. Any other folder archives on right and trashes on left. In the last two
                // cases Undo uses row.folder, so a Sent row swiped right and then undone goes back
                // to "sent".
                when {
                    inTrash || inSpam -> {
                        repo.restoreToInbox(row.id)
                        Snackbar.make(
                            list,
                            if (inSpam) R.string.spam_unmarked else R.string.reader_restored,
                            Snackbar.LENGTH_LONG,
                        ).setAction(R.string.undo) {
                            // Undo reverses the restore by sending the row back to the folder it
                            // came from: spam if it was spam, otherwise trash.
                            if (inSpam) repo.moveToSpam(row.id) else repo.moveToTrash(row.id)
                            refresh()
                        }.show()
                    }
                    inArchive -> {
                        if (direction == ItemTouchHelper.LEFT) {
                            repo.moveToTrash(row.id)
                            Snackbar.make(list, R.string.reader_deleted, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo) {
                                    repo.moveToArchive(row.id)
                                    refresh()
                                }.show()
                        } else {
                            repo.restoreToInbox(row.id)
                            Snackbar.make(list, R.string.archive_restored, Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo) {
                                    repo.moveToArchive(row.id)
                                    refresh()
                                }.show()
                        }
                    }
                    direction == ItemTouchHelper.RIGHT -> {
                        repo.moveToArchive(row.id)
                        Snackbar.make(list, R.string.archived, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo) {
                                repo.moveToFolder(row.id, row.folder)
                                refresh()
                            }.show()
                    }
                    else -> {
                        repo.moveToTrash(row.id)
                        Snackbar.make(list, R.string.reader_deleted, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo) {
                                repo.moveToFolder(row.id, row.folder)
                                refresh()
                            }.show()
                    }
                }
            }

            // Paints the background revealed by the swipe. dX > 0 means sliding right, which
            // uncovers the left edge, so the left label is drawn there. Labels and colours here
            // depend only on the folder being viewed.
            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean,
            ) {
                val item = viewHolder.itemView
                // dX is 0 at rest and when the row settles back, so nothing is painted then.
                if (dX != 0f) {
                    val inTrash = currentFolder == FOLDER_TRASH
                    val inArchive = currentFolder == FOLDER_ARCHIVE
                    val inSpam = currentFolder == FOLDER_SPAM
                    val leftLabel = when {
                        inTrash || inSpam -> restoreLabel
                        inArchive -> getString(R.string.action_unarchive)
                        else -> archiveLabel
                    }
                    val rightLabel = if (inTrash || inSpam) restoreLabel else trashLabel
                    val leftColor = accent
                    val rightColor = if (!inTrash && !inSpam && !inArchive) danger else accent
                    if (dX > 0) {
                        val paint = Paint().apply { color = leftColor }
                        c.drawRect(
                            item.left.toFloat(),
                            item.top.toFloat(),
                            item.left + dX,
                            item.bottom.toFloat(),
                            paint,
                        )
                        // Approximate vertical centring of the label baseline. For example, top 0,
                        // height 200 px and textSize 39 px gives 0 + 239/2 − 4 = 115.5.
                        val textY = item.top + (item.height + labelPaint.textSize) / 2f - 4f
                        c.drawText(leftLabel, item.left + 32f, textY, labelPaint)
                    } else {
                        val paint = Paint().apply { color = rightColor }
                        c.drawRect(
                            item.right + dX,
                            item.top.toFloat(),
                            item.right.toFloat(),
                            item.bottom.toFloat(),
                            paint,
                        )
                        val textWidth = labelPaint.measureText(rightLabel)
                        val textY = item.top + (item.height + labelPaint.textSize) / 2f - 4f
                        // Right-aligns the label with a 32 px inset. For example, right 1080 and
                        // text width 120 gives x = 928.
                        c.drawText(rightLabel, item.right - textWidth - 32f, textY, labelPaint)
                    }
                }
                // The superclass draws the translated row last, on top of the painted background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        ItemTouchHelper(callback).attachToRecyclerView(list)
    }

    /**
     * Drafts open an action sheet, outbox items open the outbox sheet with no attention context,
     * and everything else opens the reader. The row's own folder or the folder being viewed can
     * trigger either sheet.
     */
    private fun openMessage(row: MessageRow) {
        when {
            row.folder == FOLDER_DRAFTS || currentFolder == FOLDER_DRAFTS ->
                showDraftActions(row)
            row.folder == FOLDER_OUTBOX || currentFolder == FOLDER_OUTBOX ->
                showOutboxActions(row, null)
            else ->
                startActivity(
                    Intent(this, ReaderActivity::class.java)
                        .putExtra("message_id", row.id),
                )
        }
    }

    /**
     * Reuses the folder-navigation sheet layout as a generic action list: its list is cleared,
     * then filled with a draft-type badge and two actions.
     */
    private fun showDraftActions(row: MessageRow) {
        val sheet = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.sheet_mailbox_nav, null)
        sheet.setContentView(content)
        val navList = content.findViewById<LinearLayout>(R.id.navFolderList)
        navList.removeAllViews()

        val label = TextView(this).apply {
            text = getString(
                if (repo.isAiDraft(row.id)) R.string.draft_ai_badge else R.string.draft_manual_badge,
            )
            setTextColor(getColor(R.color.coffee_text_muted))
            textSize = 12f
            setPadding(dp(8), dp(4), dp(8), dp(10))
        }
        navList.addView(label)

        // Each action dismisses the sheet before running, so any dialog or activity it opens is
        // not stacked under the sheet.
        fun addAction(text: String, destructive: Boolean = false, action: () -> Unit) {
            val row = TextView(this).apply {
                this.text = text
                setTextColor(getColor(if (destructive) R.color.coffee_danger else R.color.coffee_text))
                textSize = 14f
                setPadding(dp(8), dp(13), dp(8), dp(13))
                setOnClickListener {
                    sheet.dismiss()
                    action()
                }
            }
            navList.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(6) },
            )
        }

        addAction(getString(R.string.outbox_action_open)) {
            startActivity(
                Intent(this, ComposerActivity::class.java)
                    .putExtra("draft_id", row.id),
            )
        }
        // The toast and refresh happen only when discardDraft reports success; otherwise the tap
        // has no visible effect.
        addAction(getString(R.string.action_discard_draft), destructive = true) {
            if (repo.discardDraft(row.id)) {
                Toast.makeText(this, R.string.draft_discarded, Toast.LENGTH_SHORT).show()
                refresh()
            }
        }
        sheet.show()
    }

    /**
     * Builds the outbox action list from the message's job and the repository's manual options.
     * Without a job, options is null and the only entry is the first open/view action.
     */
    private fun showOutboxActions(
        row: MessageRow,
        attention: MailRepository.OutboxAttention?,
    ) {
        val job = repo.getOutboxJobForMessage(row.id)
        val options = job?.let { repo.outboxManualOptions(it.id) }

        // Local type pairing a label with its handler, so the list can be built first and rendered
        // afterwards.
        data class Action(val label: String, val destructive: Boolean, val run: () -> Unit)
        val actions = buildList {
            add(
                Action(
                    getString(
                        if (options?.canDiscard == true) R.string.outbox_action_open
                        else R.string.outbox_action_view,
                    ),
                    destructive = false,
                ) {
                    // canDiscard decides whether the message can still be edited. If it can, it
                    // opens in the composer as a draft with from_outbox set; otherwise it opens
                    // read-only in the reader.
                    if (options?.canDiscard == true) {
                        startActivity(
                            Intent(this@InboxActivity, ComposerActivity::class.java)
                                .putExtra("draft_id", row.id)
                                .putExtra("from_outbox", true),
                        )
                    } else {
                        startActivity(
                            Intent(this@InboxActivity, ReaderActivity::class.java)
                                .putExtra("message_id", row.id),
                        )
                    }
                },
            )
            /**
             * Edit, retry, resend and discard all need both a job and its options, and each one
             * appears only when its flag allows it.
             */
            if (job != null && options != null) {
                if (options.canEditRecipients) {
                    add(Action(getString(R.string.outbox_action_edit_recipient), false) {
                        editOutboxRecipients(job.id, job.rcptToJson)
                    })
                }
                if (options.canRetry) {
                    add(Action(getString(R.string.outbox_action_retry), false) {
                        // The outbox worker is enqueued only when the repository accepted the
                        // retry, so a rejected retry schedules nothing.
                        if (repo.retryOutboxJob(job.id)) {
                            OutboxWorker.enqueue(this@InboxActivity)
                            Toast.makeText(this@InboxActivity, R.string.outbox_retry_queued, Toast.LENGTH_SHORT).show()
                            refresh()
                        } else {
                            Toast.makeText(this@InboxActivity, R.string.outbox_action_unavailable, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
                if (options.canResend) {
                    add(Action(getString(R.string.outbox_action_resend), false) {
                        if (repo.resendOutboxJob(job.id)) {
                            OutboxWorker.enqueue(this@InboxActivity)
                            Toast.makeText(this@InboxActivity, R.string.outbox_retry_queued, Toast.LENGTH_SHORT).show()
                            refresh()
                        } else {
                            Toast.makeText(this@InboxActivity, R.string.outbox_action_unavailable, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
                if (options.canDiscard) {
                    add(Action(getString(R.string.outbox_action_discard), true) {
                        // The job is cancelled first, with a fixed reason string. The message
                        // moves to trash only if the cancellation succeeded, so a message whose
                        // job could not be stopped stays in the outbox.
                        val cancelled = repo.cancelOutboxForMessage(row.id, "descartado pelo usuário")
                        if (cancelled) {
                            repo.moveToTrash(row.id)
                            Toast.makeText(this@InboxActivity, R.string.outbox_discarded, Toast.LENGTH_SHORT).show()
                            refresh()
                        } else {
                            Toast.makeText(this@InboxActivity, R.string.outbox_action_unavailable, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }
        }

        val sheet = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.sheet_mailbox_nav, null)
        sheet.setContentView(content)
        val navList = content.findViewById<LinearLayout>(R.id.navFolderList)
        navList.removeAllViews()

        // The heading reflects the banner context: a failure, a delay, or the plain title when the
        // sheet was opened from the list without attention.
        val heading = TextView(this).apply {
            text = when {
                attention?.isFailure == true -> getString(R.string.outbox_attention_failed)
                attention != null -> getString(R.string.outbox_attention_delayed)
                else -> getString(R.string.outbox_actions_title)
            }
            setTextColor(getColor(R.color.coffee_text_muted))
            textSize = 12f
            setPadding(dp(8), dp(4), dp(8), dp(10))
        }
        navList.addView(heading)

        // The reason line appears only when opened from the banner. A blank or missing reason
        // shows a generic waiting text instead.
        if (attention != null) {
            val reason = TextView(this).apply {
                text = attention.reason?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.outbox_attention_waiting_reason)
                setTextColor(getColor(R.color.coffee_text))
                textSize = 13f
                setPadding(dp(8), dp(4), dp(8), dp(12))
            }
            navList.addView(reason)
        }

        actions.forEach { action ->
            val row = TextView(this).apply {
                text = action.label
                setTextColor(getColor(if (action.destructive) R.color.coffee_danger else R.color.coffee_text))
                textSize = 14f
                setPadding(dp(8), dp(13), dp(8), dp(13))
                setOnClickListener {
                    sheet.dismiss()
                    action.run()
                }
            }
            navList.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(6) },
            )
        }
        sheet.show()
    }

    /**
     * Recipients arrive as a JSON array of strings and are shown comma-separated. Null is treated
     * as an empty array, and malformed JSON leaves the field empty.
     */
    private fun editOutboxRecipients(jobId: String, rcptJson: String?) {
        val current = try {
            val array = JSONArray(rcptJson ?: "[]")
            (0 until array.length()).joinToString(", ") { array.getString(it) }
        } catch (_: Exception) { "" }
        val input = EditText(this).apply {
            setText(current)
            hint = getString(R.string.outbox_edit_recipient_hint)
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.outbox_edit_recipient_title)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.btn_save_settings) { _, _ ->
                val recipients = input.text.toString()
                    .split(',', ';')
                    .map { it.trim() }
                    .filter { it.contains("@") }
                if (recipients.isNotEmpty() && repo.updateOutboxRecipients(jobId, recipients)) {
                    OutboxWorker.enqueue(this)
                    Toast.makeText(this, R.string.outbox_retry_queued, Toast.LENGTH_SHORT).show()
                    refresh()
                } else {
                    Toast.makeText(this, R.string.outbox_action_unavailable, Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    /**
     * Starts multi-select with exactly the long-pressed row. Pull-to-refresh is stopped and
     * disabled, and every row is rebound to show selection styling.
     */
    private fun enterSelection(firstId: String) {
        selectionMode = true
        selectedIds.clear()
        selectedIds.add(firstId)
        backToExitSelection.isEnabled = true
        swipeRefresh.isEnabled = false
        swipeRefresh.isRefreshing = false
        bindSelectionBar()
        adapter.notifyDataSetChanged()
    }

    private fun toggleSelection(id: String) {
        // add returns false when the id is already present, which turns the same call into a
        // toggle.
        if (!selectedIds.add(id)) {
            selectedIds.remove(id)
        }
        // Deselecting the last row leaves selection mode entirely rather than showing an empty
        // bar.
        if (selectedIds.isEmpty()) {
            exitSelection()
            return
        }
        bindSelectionBar()
        adapter.notifyDataSetChanged()
    }

    /**
     * Selects every visible row, or clears them all when the counts already match. The comparison
     * is by size only: with 3 rows and 3 selected, the set is cleared and selection mode ends.
     */
    private fun toggleSelectAll() {
        val visible = adapter.ids()
        if (visible.isEmpty()) return
        val allSelected = selectedIds.size == visible.size
        selectedIds.clear()
        if (!allSelected) {
            selectedIds.addAll(visible)
        }
        if (selectedIds.isEmpty()) {
            exitSelection()
            return
        }
        bindSelectionBar()
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns immediately when not selecting, so callers such as folder switches and onNewIntent
     * can call it unconditionally.
     */
    private fun exitSelection() {
        if (!selectionMode) return
        selectionMode = false
        selectedIds.clear()
        backToExitSelection.isEnabled = false
        swipeRefresh.isEnabled = true
        bindSelectionBar()
        adapter.notifyDataSetChanged()
    }

    /**
     * Swaps the search row for the selection bar, and sets the count text and the select-all/clear
     * label.
     */
    private fun bindSelectionBar() {
        if (!selectionMode) {
            selectionBar.visibility = View.GONE
            searchRow.visibility = View.VISIBLE
            return
        }
        selectionBar.visibility = View.VISIBLE
        searchRow.visibility = View.GONE
        val count = selectedIds.size
        selectionCount.text = if (count == 1) {
            getString(R.string.selection_count_one)
        } else {
            getString(R.string.selection_count, count)
        }
        // All rows count as selected only when the list is non-empty and the counts are equal,
        // which matches the test in toggleSelectAll().
        val allSelected = adapter.itemCount > 0 && selectedIds.size == adapter.itemCount
        btnSelectAll.setText(
            if (allSelected) R.string.clear_selection else R.string.select_all,
        )
    }

    /**
     * Offers bulk actions based on the folder being viewed. Drafts get discard. Archive gets
     * unarchive and then delete. Spam gets not-spam. Any other folder, trash included, gets
     * mark-as-spam and delete.
     */
    private fun showSelectionActions() {
        if (selectedIds.isEmpty()) return
        val sheet = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.sheet_mailbox_nav, null)
        sheet.setContentView(content)
        val navList = content.findViewById<LinearLayout>(R.id.navFolderList)
        navList.removeAllViews()

        fun addAction(text: String, destructive: Boolean = false, action: () -> Unit) {
            val row = TextView(this).apply {
                this.text = text
                setTextColor(getColor(if (destructive) R.color.coffee_danger else R.color.coffee_text))
                textSize = 14f
                setPadding(dp(8), dp(13), dp(8), dp(13))
                setOnClickListener {
                    sheet.dismiss()
                    action()
                }
            }
            navList.addView(row)
        }

        when (currentFolder) {
            FOLDER_DRAFTS -> {
                addAction(getString(R.string.action_discard_draft), destructive = true) {
                    // Every selected draft is discarded regardless of individual results, and a
                    // single toast covers the whole batch.
                    selectedIds.forEach { id -> repo.discardDraft(id) }
                    Toast.makeText(this, R.string.draft_discarded, Toast.LENGTH_SHORT).show()
                    exitSelection()
                    refresh()
                }
            }
            FOLDER_ARCHIVE -> {
                addAction(getString(R.string.action_unarchive)) {
                    selectedIds.forEach { id -> repo.restoreToInbox(id) }
                    Toast.makeText(this, R.string.archive_restored, Toast.LENGTH_SHORT).show()
                    exitSelection()
                    refresh()
                }
            }
            FOLDER_SPAM -> {
                addAction(getString(R.string.action_not_spam)) {
                    selectedIds.forEach { id -> repo.restoreToInbox(id) }
                    Toast.makeText(this, R.string.spam_unmarked, Toast.LENGTH_SHORT).show()
                    exitSelection()
                    refresh()
                }
            }
            else -> {
                addAction(getString(R.string.action_mark_spam), destructive = true) {
                    selectedIds.forEach { id -> repo.moveToSpam(id) }
                    Toast.makeText(this, R.string.spam_marked, Toast.LENGTH_SHORT).show()
                    exitSelection()
                    refresh()
                }
                addAction(getString(R.string.btn_delete), destructive = true) {
                    deleteSelected()
                }
            }
        }

        // The archive folder's delete action is appended here, after unarchive; no other folder
        // reaches the inner branch.
        if (currentFolder != FOLDER_DRAFTS && currentFolder != FOLDER_SPAM) {
            if (currentFolder == FOLDER_ARCHIVE) {
                addAction(getString(R.string.btn_delete), destructive = true) {
                    deleteSelected()
                }
            }
        }
        sheet.show()
    }

    private fun deleteSelected() {
        // A snapshot is taken because exitSelection() clears selectedIds, and the confirm dialog's
        // handler runs later.
        val ids = selectedIds.toList()
        if (ids.isEmpty()) return
        if (currentFolder == FOLDER_TRASH) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.selection_delete_forever_title, ids.size))
                .setMessage(R.string.selection_delete_forever_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_delete_forever) { _, _ ->
                    ids.forEach { id -> repo.deleteMessagePermanently(id) }
                    // The count is read from the snapshot, so the toast still reports the right
                    // number after selection is cleared.
                    val count = ids.size
                    exitSelection()
                    refresh()
                    Toast.makeText(
                        this,
                        getString(R.string.selection_deleted_forever, count),
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                .show()
            return
        }
        // Outside trash, deletion only moves the messages to trash and asks for no confirmation.
        ids.forEach { id -> repo.moveToTrash(id) }
        val count = ids.size
        exitSelection()
        refresh()
        Toast.makeText(
            this,
            getString(R.string.selection_deleted, count),
            Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Used after a swipe removes a row locally without a full refresh(), so the empty-state text
     * appears when the last row goes.
     */
    private fun updateEmptyVisibility() {
        val empty = adapter.itemCount == 0
        this.empty.visibility = if (empty) View.VISIBLE else View.GONE
        list.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun styleUnreadChip() {
        if (unreadOnly) {
            chipUnread.setBackgroundResource(R.drawable.bg_chip_selected)
            chipUnread.setTextColor(getColor(R.color.coffee_accent_text))
        } else {
            chipUnread.setBackgroundResource(R.drawable.bg_chip_unselected)
            chipUnread.setTextColor(getColor(R.color.coffee_text))
        }
    }

    /**
     * Builds the account switcher. The domain section appears only when the repository returns
     * accounts per distinct domain, and each distinct email address then gets one tappable row.
     */
    private fun openAccountSwitcher() {
        val sheet = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.sheet_account_switcher, null)
        sheet.setContentView(content)

        val config = prefs.load()
        val activeMailbox = config.mailbox
        val group = content.findViewById<ViewGroup>(R.id.accountList)
        group.removeAllViews()

        val accountsByDomain = repo.listAccountsByDistinctDomain()
        if (accountsByDomain.isNotEmpty()) {
            val domainHeader = TextView(this).apply {
                text = getString(R.string.settings_section_domain)
                setTextColor(getColor(R.color.coffee_text_muted))
                textSize = 11f
                setPadding(0, 0, 0, dp(6))
                letterSpacing = 0.04f
            }
            group.addView(domainHeader)
            for (domainAccount in accountsByDomain) {
                val domainRow = TextView(this).apply {
                    text = domainAccount.domain
                    setTextColor(getColor(R.color.coffee_text))
                    textSize = 12.5f
                    typeface = Typeface.MONOSPACE
                    setPadding(0, dp(2), 0, dp(2))
                }
                group.addView(domainRow)
            }
            val identityHeader = TextView(this).apply {
                text = getString(R.string.settings_section_identity)
                setTextColor(getColor(R.color.coffee_text_muted))
                textSize = 11f
                setPadding(0, dp(12), 0, dp(6))
                letterSpacing = 0.04f
            }
            group.addView(identityHeader)
        }

        repo.listDistinctEmails().forEach { (domain, row) ->
            val account = accountsByDomain.firstOrNull { it.domain.equals(domain, ignoreCase = true) }
                ?: repo.findAccountByDomain(domain)
                ?: return@forEach
            // Looks up the storage estimate for this row's account and identity; its usedMb fills
            // the row's meta line.
            val storage = repo.storageEstimate(account.id, row.id)
            // Maps the account's DNS state case-insensitively: "live" is active, "verified" is
            // verified, and anything else, including blank, is pending.
            val dnsLabel = getString(
                when {
                    account.dnsState.equals("live", ignoreCase = true) -> R.string.switcher_status_active
                    account.dnsState.equals("verified", ignoreCase = true) -> R.string.switcher_status_verified
                    else -> R.string.switcher_status_pending
                },
            )
            // The address in the saved session is highlighted. Tapping it only closes the sheet,
            // and tapping any other row switches to it.
            val isActiveRow = row.email.equals(activeMailbox, ignoreCase = true)
            val rowView = layoutInflater.inflate(R.layout.item_account_switcher_row, group, false)
            rowView.setBackgroundResource(
                if (isActiveRow) R.drawable.bg_account_row_selected else R.drawable.bg_account_row,
            )
            rowView.findViewById<TextView>(R.id.rowEmail).text = row.email
            // Uses the first letter of the address, or "?" when the address is empty.
            rowView.findViewById<TextView>(R.id.rowInitial).text =
                row.email.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            rowView.findViewById<TextView>(R.id.rowMeta).text = getString(
                R.string.switcher_row_meta,
                dnsLabel,
                storage.usedMb,
            )
            val statusDot = rowView.findViewById<View>(R.id.rowStatusDot)
            statusDot.setBackgroundResource(
                if (account.isRelayAccepted()) R.drawable.bg_dot_online else R.drawable.bg_dot_warn,
            )
            rowView.setOnClickListener {
                sheet.dismiss()
                if (!isActiveRow) switchMailboxView(account, row.email)
            }
            group.addView(rowView)
        }

        content.findViewById<View>(R.id.btnCloseSwitcher).setOnClickListener { sheet.dismiss() }
        content.findViewById<View>(R.id.btnAddDomain).setOnClickListener {
            sheet.dismiss()
            startActivity(
                Intent(this, DomainSetupActivity::class.java)
                    .putExtra("mail.shipbox.app.EXTRA_ADD_ACCOUNT", true),
            )
        }
        content.findViewById<View>(R.id.btnAddEmail).setOnClickListener {
            sheet.dismiss()
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra("mail.shipbox.app.EXTRA_FOCUS_NEW_EMAIL", true),
            )
        }
        sheet.show()
    }

    /**
     * Resolves the identity the current session points at. An exact case-insensitive email match
     * wins. A blank mailbox falls back to the account's default identity. A non-blank mailbox with
     * no matching identity gives null.
     */
    private fun selectedIdentityId(accountId: String?, mailbox: String): String? {
        // No account means there is nothing to resolve, and callers treat null as "skip".
        if (accountId == null) return null
        val selected = repo.listIdentities(accountId)
            .firstOrNull { it.email.equals(mailbox, ignoreCase = true) }
        if (selected != null) return selected.id
        // Sem caixa escolhida, cai na identidade padrão da conta.
        return if (mailbox.isBlank()) repo.getDefaultIdentity(accountId)?.id else null
    }

    /**
     * Switching needs a stored access token for the target account; without one the user is
     * offered reconnection instead, and the session is left unchanged.
     */
    private fun switchMailboxView(account: Account, mailbox: String) {
        val token = repo.getAccessToken(account.id)
        if (token.isNullOrBlank()) {
            showTokenMissingRecovery(account)
            return
        }
        // Persists the new session before refresh(), because refresh() reads everything it shows
        // from prefs.
        prefs.setActiveSession(mailbox, token, account.id)
        Toast.makeText(
            this,
            getString(R.string.switcher_switched, mailbox),
            Toast.LENGTH_SHORT,
        ).show()
        refresh()
    }

    private fun switchAccount(account: Account) {
        val token = repo.getAccessToken(account.id)
        if (token.isNullOrBlank()) {
            showTokenMissingRecovery(account)
            return
        }
        // Uses the default identity's address as the mailbox, falling back to the account's
        // primary email.
        val mailbox = repo.getDefaultIdentity(account.id)?.email ?: account.primaryEmail
        prefs.setActiveSession(mailbox, token, account.id)
        Toast.makeText(
            this,
            getString(R.string.switcher_switched, account.primaryEmail),
            Toast.LENGTH_SHORT,
        ).show()
        refresh()
    }

    private fun confirmEmptyTrash() {
        val config = prefs.load()
        val accountId = config.accountId ?: return
        // Returns without any feedback when there is no account or no resolvable identity. The
        // trash is emptied only for that one identity.
        val identityId = selectedIdentityId(accountId, config.mailbox) ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.empty_trash_title)
            .setMessage(R.string.empty_trash_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.empty_trash) { _, _ ->
                val deleted = repo.emptyTrash(accountId, identityId)
                Toast.makeText(
                    this,
                    getString(R.string.empty_trash_done, deleted),
                    Toast.LENGTH_SHORT,
                ).show()
                refresh()
            }
            .show()
    }

    /**
     * Builds the folder list with live counts, taken synchronously from the repository when the
     * sheet opens. The outbox shows pending and failure counts, and any other folder shows its
     * message count.
     */
    private fun openFolderNavigation() {
        val sheet = BottomSheetDialog(this)
        val content = layoutInflater.inflate(R.layout.sheet_mailbox_nav, null)
        sheet.setContentView(content)
        val navList = content.findViewById<LinearLayout>(R.id.navFolderList)
        val config = prefs.load()
        val accountId = config.accountId
        // Without an account or identity, rows show bare folder names and no counts.
        val identityId = selectedIdentityId(accountId, config.mailbox)

        FOLDER_ORDER.forEach { folder ->
            val row = TextView(this).apply {
                text = when {
                    accountId == null -> folderLabel(folder)
                    identityId == null -> folderLabel(folder)
                    folder == FOLDER_OUTBOX -> {
                        val counts = repo.countOutboxJobs(accountId, identityId)
                        getString(
                            R.string.nav_outbox_count,
                            folderLabel(folder),
                            counts.pending,
                            counts.failures,
                        )
                    }
                    else -> {
                        val count = repo.countMessages(accountId, identityId, folder)
                        getString(R.string.nav_folder_count, folderLabel(folder), count)
                    }
                }
                setTextColor(
                    if (folder == currentFolder) {
                        getColor(R.color.coffee_accent)
                    } else {
                        getColor(R.color.coffee_text)
                    },
                )
                textSize = 14f
                setPadding(dp(8), dp(13), dp(8), dp(13))
                isClickable = true
                isFocusable = true
                setBackgroundResource(R.drawable.bg_card_surface)
                setOnClickListener {
                    sheet.dismiss()
                    // Picking the folder already shown only closes the sheet. Otherwise selection
                    // ends before the folder changes, so ids from the old folder are not carried
                    // over.
                    if (folder == currentFolder) return@setOnClickListener
                    exitSelection()
                    currentFolder = folder
                    folderTitle.text = folderLabel(folder)
                    if (folder == FOLDER_OUTBOX) {
                        NotificationHelper(this@InboxActivity).cancelSendFailed()
                    }
                    refresh()
                }
            }
            navList.addView(
                row,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = dp(6)
                },
            )
        }
        // The empty-trash entry appears only when the session has an account. confirmEmptyTrash()
        // still does nothing if no identity resolves.
        if (accountId != null) {
            val cleanup = TextView(this).apply {
                text = getString(R.string.empty_trash)
                setTextColor(getColor(R.color.coffee_danger))
                textSize = 14f
                setPadding(dp(8), dp(13), dp(8), dp(13))
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    sheet.dismiss()
                    confirmEmptyTrash()
                }
            }
            navList.addView(cleanup)
        }
        sheet.show()
    }

    /**
     * Keeps the parked update across recreation; onCreate reads the same keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_PENDING_UPDATE_PATH, pendingUpdatePath)
        outState.putString(STATE_PENDING_UPDATE_HASH, pendingUpdateHash)
        super.onSaveInstanceState(outState)
    }

    /**
     * Continues a parked install after returning from the permission screen. Both fields are
     * cleared first, so the same APK is never resumed twice. If permission is still missing, the
     * parked path is dropped and a later check has to download again.
     */
    private fun resumeVerifiedUpdate() {
        val path = pendingUpdatePath ?: return
        val hash = pendingUpdateHash
        pendingUpdatePath = null
        pendingUpdateHash = null
        val updater = UpdateChecker(this, prefs.load().httpBase)
        if (!updater.canRequestPackageInstalls()) {
            Toast.makeText(this, R.string.update_need_unknown_sources, Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            // Without the hash from the check nothing can be verified: the empty value never
            // matches, so the install is refused.
            resumeVerifiedUpdate(path, updater, hash.orEmpty())
        }
    }

    /**
     * A silent check suppresses the "checking", "no update" and generic-failure toasts. Once an
     * update exists, its availability and the download outcome are still reported.
     */
    private fun checkForUpdate(silent: Boolean = false) {
        if (!silent) Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show()
        val httpBase = prefs.load().httpBase
        lifecycleScope.launch {
            try {
                val updater = UpdateChecker(this@InboxActivity, httpBase)
                // The network check and the download run on the IO dispatcher. Everything else
                // stays on the main thread, because lifecycleScope launches on Main.
                val info = withContext(Dispatchers.IO) {
                    updater.check()
                }
                if (!info.updateAvailable) {
                    if (!silent) Toast.makeText(this@InboxActivity, R.string.update_none, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                Toast.makeText(this@InboxActivity, R.string.update_available, Toast.LENGTH_SHORT).show()
                when (val result = withContext(Dispatchers.IO) {
                    updater.downloadAndVerify(info)
                }) {
                    is UpdateChecker.DownloadResult.Verified -> {
                        val flow = updater.prepareInstall(result.apkFile)
                        // The verified APK's path and expected SHA-256 are parked, and the system
                        // settings screen is launched. installPermission's callback then resumes
                        // through resumeVerifiedUpdate().
                        if (flow.needsUnknownSources && flow.settingsIntent != null) {
                            Toast.makeText(this@InboxActivity, R.string.update_need_unknown_sources, Toast.LENGTH_LONG).show()
                            pendingUpdatePath = result.apkFile.absolutePath
                            pendingUpdateHash = info.sha256
                            installPermission.launch(flow.settingsIntent)
                            return@launch
                        }
                        Toast.makeText(this@InboxActivity, R.string.update_verified, Toast.LENGTH_SHORT).show()
                        startActivity(flow.installIntent)
                    }
                    is UpdateChecker.DownloadResult.HashMismatch ->
                        Toast.makeText(this@InboxActivity, R.string.update_hash_fail, Toast.LENGTH_LONG).show()
                    is UpdateChecker.DownloadResult.Failed ->
                        Toast.makeText(this@InboxActivity, R.string.update_failed_soft, Toast.LENGTH_LONG).show()
                    // A download that finds no update is reported only to a user who asked for the
                    // check.
                    UpdateChecker.DownloadResult.NoUpdate ->
                        if (!silent) Toast.makeText(this@InboxActivity, R.string.update_none, Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                // Any exception in the flow ends it; a silent check reports nothing.
                if (!silent) Toast.makeText(this@InboxActivity, R.string.update_failed_soft, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Work done every time the screen becomes visible: listen for app broadcasts, purge old trash,
     * kick the outbox worker and presence service, redraw, and start the outbox poll.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("mail.shipbox.app.MAIL_STORED")
            addAction("mail.shipbox.app.PRESENCE_CHANGED")
            addAction("mail.shipbox.app.DNS_CHANGED")
            addAction("mail.shipbox.app.OUTBOX_CHANGED")
        }
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mailReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(mailReceiver, filter)
        }
        val config = prefs.load()
        val trashIdentity = selectedIdentityId(config.accountId, config.mailbox)
        val purged = repo.maybePurgeTrash(config.accountId, trashIdentity, prefs.purgeAuto())
        // The purge result is announced only when at least one message was removed.
        if (purged > 0) {
            Toast.makeText(
                this,
                getString(R.string.purge_trash_done, purged),
                Toast.LENGTH_SHORT,
            ).show()
        }
        OutboxWorker.enqueue(this)
        MailPresenceService.requestBufferDrain(this)
        MailPresenceService.signal(this, "foreground")
        refresh()
        // Any previous poll is cancelled first, so repeated onStart calls never stack pollers.
        outboxWatch?.cancel()
        outboxWatch = lifecycleScope.launch {
            // The delay comes first in each loop, so the "continue" taken when there is no account
            // still waits 15 s instead of spinning. Only the outbox banner is updated, not the
            // whole list.
            while (isActive) {
                delay(15_000)
                val c = prefs.load()
                val aid = c.accountId ?: continue
                renderOutboxAttention(aid, selectedIdentityId(aid, c.mailbox))
            }
        }
    }

    override fun onStop() {
        outboxWatch?.cancel()
        outboxWatch = null
        refreshAnimator?.cancel()
        refreshAnimator = null
        // The refresh chip can be used again after returning, even if the stop came during the 500
        // ms spinner window.
        refreshing = false
        // Exceptions from unregistering the receiver are swallowed, so onStop always reaches the
        // presence signal and super.
        try {
            unregisterReceiver(mailReceiver)
        } catch (_: Exception) {
        }
        MailPresenceService.signal(this, "background")
        super.onStop()
    }

    /**
     * Full redraw from persisted state. It does nothing without an account. Without a matching
     * identity it shows an empty folder and clears the outbox banner and storage bar.
     */
    private fun refresh() {
        val config = prefs.load()
        val accountId = config.accountId ?: return

        folderTitle.text = folderLabel(currentFolder)
        accountEmail.text = config.mailbox
        accountInitial.text = config.mailbox.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

        // Uses the same resolution rule as selectedIdentityId(): an exact email match, or the
        // default identity only when the mailbox is blank.
        val identity = repo.listIdentities(accountId)
            .firstOrNull { it.email.equals(config.mailbox, ignoreCase = true) }
            ?: (if (config.mailbox.isBlank()) repo.getDefaultIdentity(accountId) else null)
        if (identity == null) {
            adapter.submit(emptyList())
            empty.text = getString(R.string.folder_empty, folderLabel(currentFolder))
            empty.visibility = View.VISIBLE
            list.visibility = View.GONE
            outboxAttention = null
            outboxUnsentBanner.visibility = View.GONE
            storageBar.progress = 0
            return
        }

        val policy = repo.getAgentPolicy(identity.id)
        val llm = policy?.providerConfigId?.let(repo::getLlmProvider)
        val apiKey = llm?.secretRef?.let { prefs.getLlmSecret(it) }.orEmpty()
        // The assistant counts as ready only when it is enabled, a provider and non-blank key
        // exist, and the stored validation fingerprint equals one computed from the current base
        // URL, model and key. Changing any of the three after validation turns the dot to warning.
        val llmReady = policy?.aiEnabled == true && llm != null && apiKey.isNotBlank() &&
            prefs.llmValidationFingerprint(identity.id) ==
            PreferencesStore.llmFingerprint(llm.baseUrl.orEmpty(), llm.model.orEmpty(), apiKey)
        copilotDot.setBackgroundResource(
            when {
                llmReady -> R.drawable.bg_dot_online
                policy?.aiEnabled == true -> R.drawable.bg_dot_warn
                else -> R.drawable.bg_dot_offline
            },
        )
        // The node dot and the reload dot share one state: online when presence is bound for this
        // account, warning otherwise.
        val online = MailPresenceService.presenceBound(this, accountId)
        val dotRes = if (online) R.drawable.bg_dot_online else R.drawable.bg_dot_warn
        nodeDot.setBackgroundResource(dotRes)
        reloadDot.setBackgroundResource(dotRes)

        val items = when {
            // Search takes precedence. With unread-only also on, the filter is applied in memory
            // to the search results; otherwise the repository's unread query is used.
            searchQuery.isNotBlank() -> {
                repo.searchMessages(
                    accountId,
                    identity.id,
                    searchQuery,
                    currentFolder,
                ).run { if (unreadOnly) filter { !it.isRead } else this }
            }
            unreadOnly -> repo.listMessagesUnreadOnly(
                accountId,
                identity.id,
                currentFolder,
            )
            else -> repo.listMessages(
                accountId,
                identity.id,
                currentFolder,
            )
        }
        adapter.submit(items)
        // Rows that vanished, such as messages moved elsewhere, drop out of the selection, and
        // selection mode ends if none remain.
        if (selectionMode) {
            val visibleIds = items.map { it.id }
            selectedIds.retainAll(visibleIds.toSet())
            if (selectedIds.isEmpty()) {
                exitSelection()
            } else {
                bindSelectionBar()
            }
        }
        empty.text = when (currentFolder) {
            FOLDER_DRAFTS -> getString(R.string.folder_empty_drafts)
            FOLDER_ARCHIVE -> getString(R.string.archive_empty)
            FOLDER_SPAM -> getString(R.string.spam_empty)
            FOLDER_SENT -> getString(R.string.folder_empty_sent)
            else -> getString(R.string.folder_empty, folderLabel(currentFolder))
        }
        empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        maybeShowSwipeHint(items.isNotEmpty())
        val account = repo.getAccount(accountId)
        val thisDomainPending = account?.isDnsPending() == true
        // Other accounts with pending DNS also raise the banner, but the current account is
        // excluded here, so it isn't counted twice.
        val anyDomainPending = repo.listAccountsWithPendingDns().any { it.id != accountId }
        val showDnsPendingBanner = thisDomainPending || anyDomainPending
        dnsPendingBanner.visibility = if (showDnsPendingBanner) View.VISIBLE else View.GONE
        val dnsBannerText = findViewById<TextView>(R.id.dnsPendingBannerText)
        // The current account's pending DNS takes precedence for the banner text over other
        // accounts.
        if (thisDomainPending) {
            dnsBannerText.text = getString(R.string.inbox_dns_pending_banner)
        } else if (anyDomainPending) {
            dnsBannerText.text = getString(R.string.inbox_dns_pending_other)
        }

        renderOutboxAttention(accountId, identity.id)

        val usage = repo.storageEstimate(accountId, identity.id)
        // Any non-zero usage shows at least 1%. For example, percentOfCap 0 with 200 KB used still
        // gives a visible bar of 1.
        val percent = maxOf(
            usage.percentOfCap,
            if (usage.usedBytes > 0) 1 else 0,
        )
        storageBar.progress = percent
        // The footer domain is the text after "@", or empty when the mailbox has no "@".
        val domain = config.mailbox.substringAfter("@", "")
        storageLabel.text = getString(
            R.string.storage_footer,
            getString(R.string.storage_used, usage.usedMb),
            domain,
        )
    }

    /**
     * Recomputes the oldest outbox item needing attention. A null identity yields no attention,
     * which hides the banner.
     */
    private fun renderOutboxAttention(accountId: String, identityId: String?) {
        val attention = identityId?.let { repo.oldestOutboxAttention(accountId, it) }
        outboxAttention = attention
        // The banner is hidden while viewing the outbox itself, since the items are already on
        // screen.
        outboxUnsentBanner.visibility =
            if (attention != null && currentFolder != FOLDER_OUTBOX) View.VISIBLE else View.GONE
        attention?.let {
            findViewById<TextView>(R.id.outboxUnsentBannerText).text = getString(
                if (it.isFailure) R.string.outbox_attention_failed else R.string.outbox_attention_delayed,
            )
        }
    }

    private fun refreshMailbox() {
        // A second pull or tap during an active refresh only stops the duplicate spinner.
        if (refreshing) {
            swipeRefresh.isRefreshing = false
            return
        }
        refreshing = true
        reloadChip.isEnabled = false
        reloadChip.contentDescription = getString(R.string.refreshing)
        // Spins the reload icon 360° every 650 ms until it is cancelled.
        refreshAnimator = ObjectAnimator.ofFloat(reloadLabel, View.ROTATION, 0f, 360f).apply {
            duration = 650L
            repeatCount = ObjectAnimator.INFINITE
            start()
        }

        // refresh() reloads only local data. The presence signal asks the service to fetch, and
        // any new mail arrives later through the MAIL_STORED broadcast.
        refresh()
        MailPresenceService.signal(this, "foreground")

        // The spinner stops after a fixed 500 ms, whether or not the service has finished, and
        // then announces completion.
        lifecycleScope.launch {
            delay(500)
            refreshAnimator?.cancel()
            refreshAnimator = null
            reloadLabel.rotation = 0f
            reloadChip.isEnabled = true
            reloadChip.contentDescription = getString(R.string.nav_refresh)
            refreshing = false
            swipeRefresh.isRefreshing = false
            Snackbar.make(list, R.string.refresh_done, Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun maybeShowSwipeHint(hasItems: Boolean) {
        // Shown at most once, and only when the list has rows. The seen flag is written before the
        // snackbar, so it is not shown again even if this one is missed.
        if (!hasItems || prefs.swipeHintSeen()) return
        prefs.setSwipeHintSeen(true)
        val hintRes = when (currentFolder) {
            FOLDER_ARCHIVE -> R.string.swipe_hint_archive
            FOLDER_SPAM -> R.string.swipe_hint_spam
            else -> R.string.swipe_hint
        }
        Snackbar.make(list, hintRes, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Unknown keys are returned as-is.
     */
    private fun folderLabel(folder: String): String = when (folder) {
        FOLDER_INBOX -> getString(R.string.folder_inbox)
        FOLDER_SENT -> getString(R.string.folder_sent)
        FOLDER_DRAFTS -> getString(R.string.folder_drafts)
        FOLDER_OUTBOX -> getString(R.string.folder_outbox)
        FOLDER_ARCHIVE -> getString(R.string.folder_archive)
        FOLDER_TRASH -> getString(R.string.folder_trash)
        FOLDER_SPAM -> getString(R.string.folder_spam)
        else -> folder
    }

    /**
     * Converts dp to pixels, truncating. For example, density 2.75 turns dp(88) into 242.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Notification permission is requested only on API 33+, and only when it isn't already
     * granted.
     */
    private fun requestPushPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                PUSH_PERMISSION_REQUEST,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        maybeRecheckDnsOnResume()
    }

    /** Recheca os domínios com DNS pendente ao voltar para a tela (no máximo a cada 30 s). */
    private fun maybeRecheckDnsOnResume() {
        // No pending domains means no network work and no change to the throttle timestamp.
        val pending = repo.listAccountsWithPendingDns()
        if (pending.isEmpty()) return
        val now = System.currentTimeMillis()
        // The timestamp is set before the thread starts, so a quick second resume within 30 s is
        // skipped even while the first check is still running.
        if (now - lastDnsRecheckAtMs < 30_000) return
        lastDnsRecheckAtMs = now

        val config = prefs.load()
        val selectedAccountId = config.accountId
        val activity = this
        // Checks run sequentially on a plain background thread, one request per pending account.
        // UI work is posted back with runOnUiThread.
        Thread {
            var changedSelected = false
            for (account in pending) {
                try {
                    // The relay user id is sent when known, falling back to the account id. The
                    // mailbox is the account's default identity or, if none, a non-blank session
                    // mailbox.
                    val api = DnsApiClient(config.httpBase)
                    val result = api.check(
                        account.domain,
                        account.relayUserId ?: account.id,
                        activity.repo.getDefaultIdentity(account.id)?.email ?: config.mailbox.takeIf { it.isNotBlank() },
                        config.adminToken.takeIf { it.isNotBlank() },
                        true,
                    )
                    // "live", "verified" or an all-green result are all stored as "live" and
                    // published to the presence snapshot.
                    val live = result.state == "live" || result.state == "verified" || result.allGreen
                    if (live) {
                        activity.repo.updateDnsState(account.id, "live")
                        PresenceSnapshot.publishDns(activity, account.id, "live")
                        if (account.id == selectedAccountId) changedSelected = true
                    } else if (result.state == "partial" || result.state == "pending") {
                        activity.repo.updateDnsState(account.id, result.state)
                    }
                } catch (_: Exception) {
                    // Em caso de falha mantém o estado; o próximo onResume tenta de novo.
                }
            }
            // The domain-ready notification is cleared and the list redrawn after every run, but
            // the toast appears only when the account in the current session went live.
            activity.runOnUiThread {
                NotificationHelper(activity).cancelDomainReady()
                activity.refresh()
                if (changedSelected) {
                    Toast.makeText(
                        activity,
                        R.string.dns_state_active,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }.start()
    }

    /**
     * The negative button only closes the dialog. The positive one reopens domain setup in
     * add-account mode to obtain a new token.
     */
    private fun showTokenMissingRecovery(account: Account) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.switcher_token_missing_title)
            .setMessage(getString(R.string.switcher_token_missing_message, account.primaryEmail))
            .setNegativeButton(R.string.switcher_token_missing_stay, null)
            .setPositiveButton(R.string.switcher_token_missing_reconnect) { _, _ ->
                startActivity(
                    Intent(this, DomainSetupActivity::class.java)
                        .putExtra("mail.shipbox.app.EXTRA_ADD_ACCOUNT", true),
                )
            }
            .show()
    }

    /**
     * Holds its own copy of the rows. submit() replaces them and redraws everything, while
     * removeAt() animates one row out for swipes. Folder and selection state are pulled through
     * the lambdas at each bind.
     */
    private class MessageAdapter(
        private val folderProvider: () -> String,
        private val isSelecting: () -> Boolean,
        private val isSelected: (String) -> Boolean,
        private val onClick: (MessageRow) -> Unit,
        private val onLongClick: (MessageRow) -> Unit,
    ) : RecyclerView.Adapter<MessageAdapter.VH>() {

        private val items = mutableListOf<MessageRow>()

        fun submit(rows: List<MessageRow>) {
            items.clear()
            items.addAll(rows)
            notifyDataSetChanged()
        }

        fun ids(): List<String> = items.map { it.id }

        fun getItem(position: Int): MessageRow? = items.getOrNull(position)

        /**
         * Out-of-range positions return null and change nothing.
         */
        fun removeAt(position: Int): MessageRow? {
            if (position !in items.indices) return null
            val removed = items.removeAt(position)
            notifyItemRemoved(position)
            return removed
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_message, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = items[position]
            holder.bind(row, folderProvider(), isSelecting(), isSelected(row.id), onClick, onLongClick)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Caches the row's views once per holder. bind() resets every styled property, so recycled
         * holders don't keep a previous row's look.
         */
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar: TextView = itemView.findViewById(R.id.avatar)
            private val from: TextView = itemView.findViewById(R.id.from)
            private val subject: TextView = itemView.findViewById(R.id.subject)
            private val snippet: TextView = itemView.findViewById(R.id.snippet)
            private val time: TextView = itemView.findViewById(R.id.time)
            private val unread: View = itemView.findViewById(R.id.unreadDot)

            fun bind(
                row: MessageRow,
                folder: String,
                selecting: Boolean,
                selected: Boolean,
                onClick: (MessageRow) -> Unit,
                onLongClick: (MessageRow) -> Unit,
            ) {
                // Sent, draft and outbox rows name the first parsed recipient. If parsing finds
                // none, the raw recipient text is used, and if that is blank, the sender.
                val peer = if (folder == FOLDER_SENT || folder == FOLDER_DRAFTS || folder == FOLDER_OUTBOX) {
                    MailRepository.parseAddressList(row.toAddrs).firstOrNull()
                        ?: row.toAddrs.trim().ifBlank { row.fromAddr }
                } else {
                    row.fromAddr
                }
                from.text = MailRepository.displayName(peer)
                // A paperclip is appended to the subject when the message has attachments; a blank
                // subject is replaced by the no-subject text.
                val attachHint = if (row.hasAttachments) "  📎" else ""
                subject.text = (row.subject.orEmpty().ifBlank {
                    itemView.context.getString(R.string.no_subject)
                }) + attachHint
                // The outbox job is looked up per bound row, and only in the outbox folder. A
                // lookup failure is treated as no job.
                val outboxJob = if (folder == FOLDER_OUTBOX) {
                    try {
                        MailRepository(itemView.context).getOutboxJobForMessage(row.id)
                    } catch (_: Exception) {
                        null
                    }
                } else null
                // Cases are tested in order. Without a job: sent rows show the snippet, drafts
                // show an AI/manual badge plus " · snippet", and others show the snippet.
                snippet.text = when {
                    outboxJob == null && folder == FOLDER_SENT ->
                        row.snippet.orEmpty()
                    outboxJob == null && folder == FOLDER_DRAFTS -> {
                        val ai = try {
                            MailRepository(itemView.context).isAiDraft(row.id)
                        } catch (_: Exception) {
                            false
                        }
                        itemView.context.getString(
                            if (ai) R.string.draft_ai_badge else R.string.draft_manual_badge,
                        ) + (row.snippet?.let { " · $it" } ?: "")
                    }
                    outboxJob == null -> row.snippet.orEmpty()
                    // With a job, a cancelled one shows the discarded text no matter how many
                    // attempts it had.
                    outboxJob.state == "cancelled" -> itemView.context.getString(R.string.outbox_discarded)
                    // Eight or more attempts, or a permanent failure, shows a badge with the SMTP
                    // code and last error joined by " — "; permanent takes priority for the badge.
                    // For example, attempts 8, code 550, error "mailbox unavailable" gives the
                    // dead-letter badge, then the code text, then the error.
                    outboxJob.attempts >= 8 || outboxJob.isPermanentFailure ->
                        listOfNotNull(
                            itemView.context.getString(
                                if (outboxJob.isPermanentFailure) R.string.outbox_permanent_badge
                                else R.string.outbox_dead_letter_badge,
                            ),
                            outboxJob.lastSmtpCode?.let { itemView.context.getString(R.string.outbox_smtp_code, it) },
                            outboxJob.lastError,
                        ).joinToString(" — ")
                    // A job that isn't failed, has no error and isn't sent is still pending, so a
                    // pending badge is prefixed to the snippet.
                    outboxJob.state != "failed" && outboxJob.lastError.isNullOrBlank() && outboxJob.state != "sent" ->
                        itemView.context.getString(R.string.outbox_pending_badge) + (row.snippet?.let { " · $it" } ?: "")
                    // Reached only by a sent job with no error, which shows a plain snippet.
                    // Anything left over is failed or has an error, and shows the failed badge
                    // with code and error joined by " · ".
                    outboxJob.state != "failed" && outboxJob.lastError.isNullOrBlank() -> row.snippet.orEmpty()
                    else -> itemView.context.getString(
                        R.string.outbox_failed_badge,
                        listOfNotNull(
                            outboxJob.lastSmtpCode?.let { itemView.context.getString(R.string.outbox_smtp_code, it) },
                            outboxJob.lastError,
                        ).joinToString(" · "),
                    )
                }
                when {
                    // The snippet is red for dead-letter, permanent or failed jobs, or for any
                    // recorded error, and muted otherwise.
                    outboxJob == null ->
                        snippet.setTextColor(itemView.context.getColor(R.color.coffee_text_muted))
                    outboxJob.attempts >= 8 || outboxJob.isPermanentFailure || outboxJob.state == "failed" ->
                        snippet.setTextColor(itemView.context.getColor(R.color.coffee_danger))
                    outboxJob.lastError.isNullOrBlank() ->
                        snippet.setTextColor(itemView.context.getColor(R.color.coffee_text_muted))
                    else ->
                        snippet.setTextColor(itemView.context.getColor(R.color.coffee_danger))
                }
                time.text = MailRepository.formatDateTimeShort(row.sortAt)
                val unreadFace = if (row.isRead) Typeface.NORMAL else Typeface.BOLD
                from.setTypeface(null, unreadFace)
                subject.setTypeface(null, unreadFace)

                // Selected rows swap the avatar for a check mark and hide the unread dot.
                if (selected) {
                    avatar.text = "✓"
                    avatar.setBackgroundResource(R.drawable.bg_circle_accent)
                    avatar.setTextColor(itemView.context.getColor(R.color.coffee_accent_text))
                    unread.visibility = View.INVISIBLE
                    itemView.setBackgroundResource(R.drawable.bg_message_selected)
                } else {
                    // Every unselected path resets avatar, dot and background. Without this, a
                    // recycled holder would keep the selected styling.
                    avatar.text = MailRepository.avatarInitial(peer)
                    avatar.setBackgroundResource(R.drawable.bg_circle_accent_soft)
                    avatar.setTextColor(itemView.context.getColor(R.color.coffee_accent))
                    unread.visibility = if (row.isRead || selecting) View.INVISIBLE else View.VISIBLE
                    // Restores the theme's ripple background that the selected state replaced.
                    itemView.context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
                        .let { attrs ->
                            itemView.background = attrs.getDrawable(0)
                            // The TypedArray must be recycled after reading.
                            attrs.recycle()
                        }
                }

                // Listeners are reassigned on every bind, so they capture the row currently shown,
                // not one from an earlier binding.
                itemView.setOnClickListener { onClick(row) }
                itemView.setOnLongClickListener {
                    onLongClick(row)
                    // Returning true consumes the long press, so no click is delivered after it.
                    true
                }
            }
        }
    }

    companion object {
        /**
         * Intent extra naming the folder to open. Values outside FOLDER_ORDER are ignored by both
         * onCreate and onNewIntent.
         */
        const val EXTRA_INITIAL_FOLDER = "initial_folder"
        private const val PUSH_PERMISSION_REQUEST = 7001

        private const val FOLDER_INBOX = "inbox"
        private const val FOLDER_SENT = "sent"
        private const val FOLDER_DRAFTS = "drafts"
        private const val FOLDER_OUTBOX = "outbox"
        private const val FOLDER_ARCHIVE = "archive"
        private const val FOLDER_TRASH = "trash"
        private const val FOLDER_SPAM = "spam"

        /**
         * Serves as the set of accepted folder keys and as the display order of the navigation
         * sheet.
         */
        private val FOLDER_ORDER = listOf(
            FOLDER_INBOX,
            FOLDER_SENT,
            FOLDER_DRAFTS,
            FOLDER_OUTBOX,
            FOLDER_ARCHIVE,
            FOLDER_TRASH,
            FOLDER_SPAM,
        )

        /** Heurística para reconhecer avisos de falha de entrega (NDR). */
        fun looksLikeBounce(row: MessageRow): Boolean {
            // Matching is case-insensitive because both strings are lowercased. A system sender
            // such as "MAILER-DAEMON@host" matches before the subject is checked. Subject phrases
            // cover English and Portuguese, with and without accents.
            val subject = row.subject.orEmpty().lowercase()
            val from = row.fromAddr.lowercase()
            if (from.contains("mailer-daemon") || from.contains("postmaster")) return true
            return subject.contains("mail delivery") ||
                subject.contains("undeliverable") ||
                subject.contains("delivery status") ||
                subject.contains("não foi possível entregar") ||
                subject.contains("nao foi possivel entregar")
        }

        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        private const val STATE_PENDING_UPDATE_PATH = "pending_update_path"
        private const val STATE_PENDING_UPDATE_HASH = "pending_update_hash"
    }
}
