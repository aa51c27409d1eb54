package mail.shipbox.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter

import kotlin.jvm.internal.Ref

/**
 * Holds the visible options through a shared reference, which is passed along to the filter call.
 */
internal class LanguagePickerWatcher(
    private val visible: Ref.ObjectRef<List<CopilotActivity.LanguageOption>>,
    private val activity: CopilotActivity,
    private val adapter: ArrayAdapter<String>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Refilters on every text change; a null sequence filters with an empty query.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString().orEmpty()
        CopilotActivity.showLanguagePickerFilterLanguages(visible, activity, adapter, q)
    }

    override fun afterTextChanged(s: Editable?) {}
}
