package mail.shipbox.app.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A WebView as tall as its page, for mail bodies inside a scrolling screen: the screen scrolls,
 * not the WebView.
 */
class WrapContentWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Inside a ScrollView the height comes unspecified; a very large AT_MOST bound lets the
        // page report its full content height instead of the viewport's.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            heightMeasureSpec
        } else {
            MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, height)
    }
}
