/*
 * Runs a three-slide intro whose position is held in step. The buttons, swipes and back presses
 * all go through move, which clamps the step and then calls bind to refresh the texts, page
 * counter, button states and story scene. Moving forward from the last slide, closing, or going
 * back from the first slide calls finishIntro. That records the intro as seen and opens the
 * connect, onboarding or inbox screen, depending on stored progress.
 */
package mail.shipbox.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import com.google.android.material.button.MaterialButton

import mail.shipbox.app.R
import mail.shipbox.app.data.PreferencesStore

class IntroActivity : AppCompatActivity() {
    /**
     * Each entry holds the kicker, title and subtitle string resources for one slide, in display
     * order. Its size sets the page count and the last index.
     */
    private val slides by lazy {
        listOf(
            Triple(R.string.intro_kicker_0, R.string.intro_title_0, R.string.intro_sub_0),
            Triple(R.string.intro_kicker_1, R.string.intro_title_1, R.string.intro_sub_1),
            Triple(R.string.intro_kicker_2, R.string.intro_title_2, R.string.intro_sub_2)
        )
    }

    /**
     * Index into slides, which move keeps within 0..slides.lastIndex.
     */
    private var step = 0
    private lateinit var prefs: PreferencesStore
    private lateinit var story: IntroStoryView
    private lateinit var kicker: TextView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var page: TextView
    private lateinit var back: TextView
    private lateinit var next: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        SafeArea.apply(this)
        window.statusBarColor = ContextCompat.getColor(this, R.color.intro_ink)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.intro_ink)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = false

        prefs = PreferencesStore(this)
        story = findViewById(R.id.introStory)
        kicker = findViewById(R.id.introKicker)
        title = findViewById(R.id.introTitle)
        subtitle = findViewById(R.id.introSubtitle)
        page = findViewById(R.id.introPage)
        back = findViewById(R.id.btnBack)
        next = findViewById(R.id.btnNext)

        findViewById<TextView>(R.id.btnClose).setOnClickListener { finishIntro() }
        back.setOnClickListener { move(-1) }
        next.setOnClickListener { move(1) }
        // Whatever value the swipe reports is added to step and clamped, so its sign picks the
        // next or previous slide.
        story.setOnSwipe { move(it) }
        // The first bind is not animated, so the opening slide shows at once with full alpha.
        bind(animated = false)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On the first slide, back leaves the intro, and the intro is still marked as seen.
        if (step > 0) move(-1) else finishIntro()
    }

    private fun move(direction: Int) {
        // With three slides, step 2 plus direction 1 gives 3, which clamps to 2 and equals step,
        // so the move is blocked.
        val newStep = (step + direction).coerceIn(0, slides.lastIndex)
        if (newStep == step) {
            // Only a forward move blocked at the last slide ends the intro. A backward move
            // blocked at slide 0 does nothing.
            if (direction > 0 && step == slides.lastIndex) finishIntro()
            return
        }
        step = newStep
        bind(animated = true)
    }

    private fun bind(animated: Boolean) {
        val (kickerRes, titleRes, subtitleRes) = slides[step]
        kicker.setText(kickerRes)
        title.setText(titleRes)
        subtitle.setText(subtitleRes)
        // The page number is one-based: step 1 of three slides shows 2 and 3.
        page.text = getString(R.string.intro_page, step + 1, slides.size)
        // INVISIBLE rather than GONE keeps the back button's space, so the layout does not shift.
        back.visibility = if (step == 0) View.INVISIBLE else View.VISIBLE
        next.setText(if (step == slides.lastIndex) R.string.intro_start else R.string.intro_next)
        story.setScene(step, animated)

        val views = listOf(kicker, title, subtitle)
        // Staggered fade-in: the kicker starts at 0 ms, the title at 65 ms and the subtitle at 130
        // ms, each over 360 ms.
        if (animated) views.forEachIndexed { index, view ->
            view.alpha = 0f
            view.translationY = 18f
            view.animate().alpha(1f).translationY(0f).setStartDelay(index * 65L).setDuration(360L).start()
        } else views.forEach {
            it.alpha = 1f
            it.translationY = 0f
        }
    }

    private fun finishIntro() {
        // The seen flag is saved before navigating, on every exit path.
        prefs.setIntroSeen(true)
        val target = when {
            // Bootstrap is checked before onboarding, so an app that is not yet connected always
            // goes to the connect screen first.
            !prefs.isBootstrapped() -> ConnectAppActivity::class.java
            !prefs.onboardingDone() -> OnboardingActivity::class.java
            else -> InboxActivity::class.java
        }
        startActivity(Intent(this, target))
        // Finishing removes the intro from the back stack.
        finish()
    }
}
