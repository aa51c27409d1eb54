package mail.shipbox.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.util.UUID
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/*
 * What a person does on the screens, for the screen tests: open a screen as the system does, read
 * what every window shows, press and swipe. Plus mail arriving through the app's inbound store.
 */

/** Opens a screen as the system does: one that finishes while being created is not started. */
inline fun <reified T : Activity> open(intent: Intent = Intent(TestEnv.app, T::class.java)): T = open(T::class.java, intent)

private val opened = mutableListOf<ActivityController<out Activity>>()

fun <T : Activity> open(type: Class<T>, intent: Intent): T {
    val controller = Robolectric.buildActivity(type, intent).create()
    if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
    opened += controller
    return controller.get()
}

/**
 * TestEnv.setUp and tearDown call it: no screen an earlier test opened stays alive (TestEnv.setUp
 * resets AppCompat's and FileProvider's JVM-wide state, through which old screens would act in this test).
 */
fun freshScreens() {
    opened.forEach { controller ->
        runCatching {
            val state = (controller.get() as ComponentActivity).lifecycle.currentState
            if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
            if (state != Lifecycle.State.DESTROYED) controller.destroy()
        }
    }
    opened.clear()
}

/** Lets the main thread draw and run what is due in the next 100 ms. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** The screens the app asked the system to start since the last call, oldest first. */
fun started(): List<Intent> = generateSequence { shadowOf(TestEnv.app).nextStartedActivity }.toList().reversed()

/** Waits for [condition] while the main looper's clock moves on (delays, polls, animations). */
fun waitClock(what: String, condition: () -> Boolean) = TestEnv.waitUntil(what) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    condition()
}

/** Every window on screen (screens, dialogs, sheets, popups), topmost last. */
fun windows(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }

private fun shownTexts(view: View): List<TextView> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** All texts the windows show, one a line. */
fun screenText(): String = settle().let { windows() }.joinToString("\n", transform = ::textOf)

/** The first view of type [T] in this tree (e.g. a field a dialog builds without an id). */
inline fun <reified T : View> View.first(): T = firstOrNull(T::class.java) ?: throw AssertionError("no ${T::class.simpleName}")

fun <T : View> View.firstOrNull(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this) else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).firstOrNull(type) } }

/** The texts [view] shows, one a line. */
fun textOf(view: View): String = shownTexts(view).joinToString("\n") { it.text }

/**
 * Presses [text] in the topmost window showing it (the whole text, else its start, else a part):
 * its clickable view, or its row in a list.
 */
fun press(text: String) {
    settle()
    val view = windows().reversed().firstNotNullOfOrNull { root ->
        val texts = shownTexts(root)
        texts.firstOrNull { it.text.toString() == text }
            ?: texts.firstOrNull { it.text.startsWith(text) }
            ?: texts.firstOrNull { it.text.contains(text) }
    } ?: throw AssertionError("not on screen: $text\n${screenText()}")
    var row: View = view
    while (row.parent is View && row.parent !is AdapterView<*> && !row.isClickable) row = row.parent as View
    val list = row.parent as? AdapterView<*>
    if (list != null) {
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    } else {
        row.performClick()
    }
    TestEnv.idle()
}

/** A finger swipe across row [position] of [list], to the right or the left. */
fun swipe(list: RecyclerView, position: Int, right: Boolean) {
    settle()
    val row = list.findViewHolderForAdapterPosition(position)!!.itemView
    val y = row.top + row.height / 2f
    val from = list.width / 2f
    val down = SystemClock.uptimeMillis()
    fun send(action: Int, step: Int) {
        val x = from + (if (right) 1 else -1) * step * list.width / 20f
        val event = MotionEvent.obtain(down, down + step * 10L, action, x, y, 0)
        list.dispatchTouchEvent(event)
        event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, 0)
    for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
    send(MotionEvent.ACTION_UP, 10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
}

/**
 * Mail from outside for the active mailbox, stored as the relay's delivery is (MailRepository's
 * inbound store). [contentType] and [body] give the MIME body; returns the message id.
 */
fun receive(
    subject: String,
    body: String = "Olá, tudo bem?",
    contentType: String = "text/plain; charset=utf-8",
    from: String = "Ana Souza <ana@fora.example>",
): String {
    val config = PreferencesStore(TestEnv.app).load()
    val repo = MailRepository(TestEnv.app)
    val identity = repo.listIdentities(config.accountId!!).first { it.email == config.mailbox }
    val raw = (
        "From: $from\r\nTo: ${config.mailbox}\r\nSubject: $subject\r\n" +
            "Date: Mon, 1 Dec 2025 10:00:00 -0300\r\nMessage-ID: <${UUID.randomUUID()}@fora.example>\r\n" +
            "MIME-Version: 1.0\r\nContent-Type: $contentType\r\n\r\n$body\r\n"
        ).toByteArray()
    return repo.storeInbound(
        config.accountId!!, identity.id, "dlv_${UUID.randomUUID()}", "ana@fora.example",
        listOf(config.mailbox), raw, MailRepository.sha256Hex(raw), null,
    ).messageId
}
