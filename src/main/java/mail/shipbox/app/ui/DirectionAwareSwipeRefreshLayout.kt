/*
 * Decides per gesture whether the refresh layout may intercept touches: a down event records the
 * start point and clears the lock, the first move past touch slop locks the gesture vertical or
 * horizontal, and only vertically locked gestures reach the base interception.
 */
package mail.shipbox.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlin.math.abs

/**
 * Pull-to-refresh only intercepts gestures that start as a mostly vertical downward drag;
 * gestures that start horizontally are left to the children.
 */
class DirectionAwareSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    /**
     * Direction chosen for the current gesture; cleared on down, up and cancel so each gesture
     * decides afresh.
     */
    private var lock = Lock.NONE

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                lock = Lock.NONE
                super.onInterceptTouchEvent(ev)
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lock = Lock.NONE
                return super.onInterceptTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (lock == Lock.HORIZONTAL) return false
                val dx = abs(ev.x - startX)
                // dy keeps its sign, so upward drags can never lock vertical.
                val dy = ev.y - startY
                if (lock == Lock.NONE) {
                    if (dx <= touchSlop && abs(dy) <= touchSlop) return false
                    // Vertical needs a downward move past slop that is more than 1.6 times the
                    // horizontal distance; with slop 8, dx 10 and dy 20 lock vertical (20 > 16),
                    // while dx 15 and dy 20 lock horizontal (20 < 24).
                    lock = if (dy > touchSlop && abs(dy) > dx * 1.6f) Lock.VERTICAL else Lock.HORIZONTAL
                }
                return lock == Lock.VERTICAL && super.onInterceptTouchEvent(ev)
            }
            else -> return super.onInterceptTouchEvent(ev)
        }
    }

    private enum class Lock { NONE, VERTICAL, HORIZONTAL }
}
