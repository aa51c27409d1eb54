/*
 * Runs the AI settings screen for the identity whose email matches the stored mailbox. bind()
 * loads that identity's agent policy, LLM provider config, stored key and identity brain into the
 * form, then records a UiSnapshot as the baseline. Each edit goes through refreshDirtyState and
 * refreshCtas, which compare the live snapshot with that baseline and with a SHA-256 fingerprint
 * of the last successful connection test to decide how Test and Save look. persist() writes
 * provider, policy and language off the main thread, while personalization has its own
 * edit/preview states and a debounced autosave that is flushed on save and on pause.
 */
package mail.shipbox.app.ui

import android.content.res.ColorStateList
import android.database.sqlite.SQLiteConstraintException
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mail.shipbox.app.BuildConfig
import mail.shipbox.app.R
import mail.shipbox.app.ai.AgentOrchestrator
import mail.shipbox.app.ai.KnownLlmProvider
import mail.shipbox.app.ai.LlmProviders
import mail.shipbox.app.data.IdentityBrain
import mail.shipbox.app.data.LlmProviderConfig
import mail.shipbox.app.data.MailRepository
import mail.shipbox.app.data.PreferencesStore
import mail.shipbox.app.util.Ids
import mail.shipbox.app.util.MarkdownHtml

/**
 * Tela "IA". Editor de provedor: o provedor vem de um dropdown de marcas conhecidas (com logos);
 * a URL da API é resolvida pelo app e o modelo é digitado.
 */
class CopilotActivity : AppCompatActivity() {

    /**
     * code is either a language-REGION tag such as "pt-BR" or a bare ISO language; label is the
     * flag-plus-name text shown in the field and matched back by languageCode, which is why
     * buildLanguages removes duplicate labels.
     */
    internal data class LanguageOption(val code: String, val label: String)
    /**
     * Data-class equality is what refreshCtas and persist use to detect unsaved changes, so a new
     * form field must be added here and in currentSnapshot or its edits won't enable Save.
     * Personalization is not part of it; that block saves on its own.
     */
    private data class UiSnapshot(
        val enabled: Boolean,
        val mode: String,
        val model: String,
        val baseUrl: String,
        val apiKey: String,
        val language: String,
    )

    internal lateinit var prefs: PreferencesStore
    internal lateinit var repo: MailRepository
    /**
     * Set by bind from the matching or default identity; while null, every save, autosave and
     * flush path returns early.
     */
    private var identityId: String? = null
    private var accountId: String? = null
    /**
     * Id and secret name of the loaded provider row; persist reuses them so a re-save targets the
     * same row and secret instead of minting a new Ids.llmProvider() id.
     */
    private var providerId: String? = null
    private var secretRef: String? = null
    /**
     * Null when the stored config matches no known brand; then the base URL is empty, tests are
     * refused and saving with the switch on is blocked.
     */
    private var selectedProvider: KnownLlmProvider? = null
    /**
     * Stays true for the whole of bind(); refreshDirtyState, the mode listener, the switch
     * listener and applyKnownProvider all check it.
     */
    private var binding = false                       // evita listeners durante o bind

    /**
     * Keeps Test and Save disabled in refreshCtas and makes a second tap on Test return early.
     */
    private var testing = false                        // probe em curso
    /**
     * While true, refreshCtas returns early so the saving label set by setSaving is not
     * overwritten.
     */
    private var saving = false                         // gravação em curso
    /**
     * Null when no identity exists; then every snapshot differs from it, Save stays enabled and
     * persist stops on the need-account toast.
     */
    private var baseline: UiSnapshot? = null              // último estado salvo/carregado

    private lateinit var switchCopilot: MaterialSwitch
    private lateinit var modeGroup: MaterialButtonToggleGroup
    private lateinit var inputModel: TextInputEditText
    private lateinit var inputApiKey: TextInputEditText
    private lateinit var modelLayout: TextInputLayout
    /**
     * Kept so the next tap can dismiss the previous popup before building a new one.
     */
    private var providerPopup: PopupWindow? = null

    private lateinit var providerField: View          // gatilho: logo + nome do provedor
    private lateinit var providerFieldLogo: ImageView
    private lateinit var providerFieldName: TextView

    private lateinit var inputLanguage: MaterialAutoCompleteTextView
    private lateinit var languageLayout: TextInputLayout
    /**
     * Built once, on the first call from languageLabel, languageCode or the picker, because
     * buildLanguages walks every ISO language and every available locale.
     */
    private val languages: List<LanguageOption> by lazy { buildLanguages() }

    private lateinit var modeDraft: MaterialButton
    private lateinit var modeAuto: MaterialButton
    private lateinit var testSpinner: View
    private lateinit var btnTest: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var scroll: ScrollView
    private lateinit var providerOkDot: View
    private lateinit var personalizationInputLayout: TextInputLayout
    private lateinit var inputPersonalization: TextInputEditText
    private lateinit var switchPersonalization: MaterialSwitch
    private lateinit var btnPersonalizationEdit: MaterialButton
    private lateinit var btnPersonalizationSave: MaterialButton
    private lateinit var personalizationPreviewLabel: TextView
    private lateinit var personalizationPreview: TextView
    private lateinit var personalizationStatus: TextView
    /**
     * Mutes the text watcher and the switch listener while code sets text or the switch;
     * setPersonalizationSwitch restores its previous value so nested use keeps the outer state.
     */
    private var personalizationBinding = false
    /**
     * True while the raw Markdown editor is open: the preview is hidden, the include switch is
     * forced off and every save writes includeInPrompt as false.
     */
    private var personalizationEditing = false
    /**
     * Raised only around canonicalizing rewrites, so the watcher does not treat them as a user
     * edit and reopen edit mode.
     */
    private var personalizationFormatting = false
    /**
     * Pending debounced autosave; cancelled by each new schedule, by a full save, by a flush and
     * by bindPersonalization.
     */
    private var personalizationAutosave: Job? = null
    /**
     * Shows the explicit Save button; cleared only when persistPersonalizationAsync succeeds.
     */
    private var personalizationNeedsSave = false
    /**
     * While a full personalization save runs, the editor, switch and buttons are disabled and
     * flush is skipped.
     */
    private var personalizationSaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the posted scrollTo calls
        // can bring the focused field into view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_copilot)
        SafeArea.apply(this)

        // Both stores must exist before bind() and before any listener below can fire.
        prefs = PreferencesStore(this)
        repo = MailRepository(this)

        scroll = findViewById(R.id.copilotScroll)
        switchCopilot = findViewById(R.id.switchCopilot)
        modeGroup = findViewById(R.id.modeGroup)
        inputModel = findViewById(R.id.inputModel)
        inputApiKey = findViewById(R.id.inputApiKey)
        modelLayout = findViewById(R.id.modelInputLayout)
        inputLanguage = findViewById(R.id.inputLanguage)
        languageLayout = findViewById(R.id.languageInputLayout)
        providerField = findViewById(R.id.providerPicker)
        providerFieldLogo = providerField.findViewById(R.id.providerFieldLogo)
        providerFieldName = providerField.findViewById(R.id.providerFieldName)
        providerOkDot = providerField.findViewById(R.id.providerOkDot)
        modeDraft = findViewById(R.id.modeDraft)
        modeAuto = findViewById(R.id.modeAuto)
        testSpinner = findViewById(R.id.testSpinner)
        btnTest = findViewById(R.id.btnTest)
        btnSave = findViewById(R.id.btnSave)
        personalizationInputLayout = findViewById(R.id.personalizationInputLayout)
        inputPersonalization = findViewById(R.id.inputPersonalization)
        switchPersonalization = findViewById(R.id.switchPersonalization)
        btnPersonalizationEdit = findViewById(R.id.btnPersonalizationEdit)
        btnPersonalizationSave = findViewById(R.id.btnPersonalizationSave)
        personalizationPreviewLabel = findViewById(R.id.personalizationPreviewLabel)
        personalizationPreview = findViewById(R.id.personalizationPreview)
        personalizationStatus = findViewById(R.id.personalizationStatus)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        // Idioma: dropdown com a lista completa guardada no app.
        configureLanguages()
        // Listeners are attached before bind(); its programmatic setText and check calls then
        // reach them, which is why bind raises binding and personalizationBinding first.
        configurePersonalization()

        // Modelo / chave: rolar até o campo focado e marcar mudança pendente de salvar.
        listenForDirtyChanges(inputApiKey)
        listenForDirtyChanges(inputModel)

        // Provedor: toque no campo abre um dropdown com as marcas conhecidas.
        providerField.setOnClickListener { showProviderDropdown() }
        // Restyle and dirty check are posted to run after the current event, and binding is
        // checked again inside the post because bind() itself calls modeGroup.check.
        modeGroup.addOnButtonCheckedListener { _, _, isChecked ->
            if (isChecked && !binding) modeGroup.post {
                if (!binding) {
                    updateModeAppearance()
                    refreshDirtyState()
                }
            }
        }
        // Taps call check() themselves and post the same restyle, so the look updates even when no
        // checked event reaches the listener above.
        modeDraft.setOnClickListener { selectMode(R.id.modeDraft) }
        modeAuto.setOnClickListener { selectMode(R.id.modeAuto) }
        // Only dirtiness changes here; an off switch is stored as mode "off" by both
        // currentSnapshot and persist, whatever mode button is checked.
        switchCopilot.setOnCheckedChangeListener { _, _ -> if (!binding) refreshDirtyState() }

        // Testar / Salvar.
        btnTest.setOnClickListener { testConnection() }
        btnSave.setOnClickListener { persist() }

        // Runs last, once all views are found and every listener is attached.
        bind()
    }

    private fun selectMode(buttonId: Int) {
        modeGroup.check(buttonId)
        modeGroup.post {
            if (!binding) {
                updateModeAppearance()
                refreshDirtyState()
            }
        }
    }

    /** Abre o dropdown com as marcas conhecidas e seus logos. */
    private fun showProviderDropdown() {
        // Dismisses any open popup first so repeated taps don't stack windows.
        providerPopup?.dismiss()
        val list = ListView(this).apply {
            divider = null; dividerHeight = 0
            setBackgroundResource(R.drawable.bg_dropdown_popup)
            // The adapter reads LlmProviders.all directly, so a row's position is the same index
            // the click listener uses.
            adapter = object : BaseAdapter() {
                override fun getCount() = LlmProviders.all.size
                override fun getItem(position: Int) = LlmProviders.all[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses convertView, and logo and name are both rebound so a recycled row
                    // never shows the previous brand.
                    val v = convertView ?: layoutInflater.inflate(R.layout.item_provider_row, parent, false)
                    val p = LlmProviders.all[position]
                    v.findViewById<ImageView>(R.id.providerLogo).setImageResource(p.logoRes)
                    v.findViewById<TextView>(R.id.providerName).text = p.name
                    return v
                }
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            applyKnownProvider(LlmProviders.all[position])
            providerPopup?.dismiss()
        }
        // width is 0 before the first layout pass, so measuredWidth is used as the fallback.
        val popupWidth = providerField.width.takeIf { it > 0 } ?: providerField.measuredWidth
        // Last argument makes the popup focusable so it takes touches and back presses; the height
        // is fixed at 280 dp and the list scrolls inside it.
        providerPopup = PopupWindow(list, popupWidth, dp(280), true).apply {
            elevation = dp(8).toFloat()
            isOutsideTouchable = true
            setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this@CopilotActivity, R.drawable.bg_dropdown_popup))
            showAsDropDown(providerField, 0, dp(6))
        }
    }

    /**
     * Only changes the in-memory choice and the field's logo and name; nothing is stored until
     * persist, and during bind the dirty refresh is skipped.
     */
    private fun applyKnownProvider(provider: KnownLlmProvider) {
        selectedProvider = provider
        providerFieldLogo.setImageResource(provider.logoRes)
        providerFieldName.text = provider.name
        if (!binding) refreshDirtyState()
    }

    /**
     * Trimmed model text, empty for null; persist, testConnection and isValidated all use it so
     * they compare the same value.
     */
    private fun resolvedModel(): String = inputModel.text?.toString()?.trim().orEmpty()

    /**
     * Fixa fundo, deslocamento e padding do dropdown e alinha a largura dele à do layout.
     */
    private fun com.google.android.material.textfield.MaterialAutoCompleteTextView.lockDropdown(
        layout: TextInputLayout,
        trailingIconDp: Int,
    ) {
        setDropDownBackgroundResource(R.drawable.bg_dropdown_popup)
        dropDownVerticalOffset = dp(6)
        dropDownHorizontalOffset = 0
        // Padding and dropdown width are only set when they differ, because this also runs from a
        // layout-change listener and setting them on every pass would request layout again each
        // time.
        fun applyWidth() {
            val start = dp(16)
            val end = dp(trailingIconDp)
            val vertical = dp(16)
            if (paddingStart != start || paddingEnd != end) {
                setPaddingRelative(start, vertical, end, vertical)
            }
            // layout.width is 0 before layout, so the width is left alone until a later pass sets
            // it.
            val fieldWidth = layout.width
            if (fieldWidth > 0 && dropDownWidth != fieldWidth) dropDownWidth = fieldWidth
        }
        applyWidth()
        // Posted so it also runs after the first layout, when layout.width is known.
        layout.post { applyWidth() }
        // The view tag marks this layout so repeated calls don't stack another layout-change
        // listener; it replaces any other tag the layout had.
        if (layout.tag != "dropdown-locked") {
            layout.tag = "dropdown-locked"
            layout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyWidth() }
        }
    }

    private fun currentModelText(): String = inputModel.text?.toString()?.trim().orEmpty()

    private fun configureLanguages() {
        // 48 dp end padding leaves room for the trailing dropdown icon.
        inputLanguage.lockDropdown(languageLayout, trailingIconDp = 48)
        inputLanguage.setOnClickListener { showLanguagePicker() }
        languageLayout.setEndIconOnClickListener { showLanguagePicker() }
        // Focus is cleared at once so the keyboard never opens on this field; reaching it by focus
        // opens the same picker as a tap.
        inputLanguage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                inputLanguage.clearFocus()
                showLanguagePicker()
            }
        }
    }

    private fun configurePersonalization() {
        inputPersonalization.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) scrollTo(v) }
        inputPersonalization.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                // Text set by bindPersonalization or by canonicalizing must not count as a user
                // edit.
                if (personalizationBinding || personalizationFormatting) return
                // The first keystroke in preview state enters edit mode and turns include off
                // without firing the switch listener.
                if (!personalizationEditing) {
                    personalizationEditing = true
                    setPersonalizationSwitch(false)
                }
                personalizationNeedsSave = true
                updatePersonalizationUi()
                // Each keystroke restarts the debounce, so only the last text is autosaved.
                schedulePersonalizationAutosave()
            }
        })
        // Turning it on canonicalizes and queues an autosave; turning it off stores
        // includeInPrompt as false.
        switchPersonalization.setOnCheckedChangeListener { _, checked ->
            if (!personalizationBinding) {
                if (checked) preparePersonalizationForUse()
                else disablePersonalization()
            }
        }
        btnPersonalizationEdit.setOnClickListener { beginPersonalizationEdit() }
        btnPersonalizationSave.setOnClickListener { savePersonalization() }
    }

    private fun bind() {
        // Held until the end so the setText, check and isChecked calls below don't trigger dirty
        // refreshes or a posted restyle.
        binding = true
        val s = prefs.load()
        accountId = s.accountId
        // Prefers the identity whose email equals the stored mailbox ignoring case, then the
        // account default; with no account the identity stays null.
        val identity = s.accountId?.let { aid ->
            repo.listIdentities(aid).firstOrNull { it.email.equals(s.mailbox, ignoreCase = true) }
                ?: repo.getDefaultIdentity(aid)
        }
        identityId = identity?.id
        findViewById<TextView>(R.id.copilotEmail).text = "${identity?.email ?: s.mailbox} · ${BuildConfig.VERSION_NAME}"

        // With no identity the text fields keep what they had, baseline is null and Save stays
        // enabled; persist then stops on the need-account toast.
        if (identity == null) {
            switchCopilot.isChecked = false
            bindPersonalization(null)
            baseline = null; binding = false; refreshCtas(); return
        }

        // Uses the config the policy references, else the identity's first provider row, so an
        // identity without a policy can still show a stored provider.
        val policy = repo.getAgentPolicy(identity.id)
        val pcfg = policy?.providerConfigId?.let { repo.getLlmProvider(it) }
            ?: repo.listLlmProviders(identity.id).firstOrNull()
        providerId = pcfg?.id; secretRef = pcfg?.secretRef

        // On only when aiEnabled is set and the mode is "draft" or "auto"; "off" or any other mode
        // leaves the switch off.
        switchCopilot.isChecked = policy?.aiEnabled == true && policy.mode in setOf("draft", "auto")
        // Anything but "auto", "off" included, checks Draft, so one mode button is always checked.
        modeGroup.check(if (policy?.mode == "auto") R.id.modeAuto else R.id.modeDraft)
        inputModel.setText(pcfg?.model.orEmpty())
        // The key is read from PreferencesStore under secretRef, not from the provider row; a
        // missing secret gives an empty field.
        inputApiKey.setText(pcfg?.secretRef?.let { prefs.getLlmSecret(it) }.orEmpty())
        // Tries the stored URL, then kind as a slug, then a brand whose name equals displayName
        // ignoring case; e.g. a row whose URL no brand uses and whose kind is no slug still
        // resolves if its displayName is a brand name.
        val known = LlmProviders.byUrl(pcfg?.baseUrl)
            ?: LlmProviders.bySlug(pcfg?.kind)
            ?: LlmProviders.bySlug(LlmProviders.all.firstOrNull { it.name.equals(pcfg?.displayName, ignoreCase = true) }?.slug)
        // With no match the field shows the app mark and a hint, and a null selectedProvider means
        // no test and no save with the switch on until a brand is picked.
        if (known != null) applyKnownProvider(known) else {
            selectedProvider = null
            providerFieldLogo.setImageResource(R.drawable.ic_logo_mark)
            providerFieldName.setText(R.string.copilot_provider_hint)
        }

        val brain = repo.getIdentityBrain(identity.id)
        // Without a brain row the language defaults to pt-BR.
        val language = brain?.language ?: "pt-BR"
        // filter=false keeps the AutoCompleteTextView from filtering and popping suggestions for
        // this text.
        inputLanguage.setText(languageLabel(language), false)
        bindPersonalization(brain)

        updateModeAppearance()
        // The checked listener ignores changes during bind, so styling is applied here directly
        // and once more after the pending layout.
        modeGroup.post { updateModeAppearance() }
        // Taken after every field is filled, so the freshly loaded form compares equal and Save
        // starts disabled.
        baseline = currentSnapshot()
        binding = false
        refreshCtas()
    }

    private fun bindPersonalization(brain: IdentityBrain?) {
        // A pending autosave is cancelled first so it can't write text from before the reload.
        personalizationAutosave?.cancel()
        personalizationBinding = true
        personalizationEditing = false
        personalizationFormatting = false
        personalizationNeedsSave = false
        personalizationSaving = false
        inputPersonalization.setText(brain?.personalizationMarkdown.orEmpty())
        // Shown on only when stored as included and the Markdown has content, matching the rule
        // that blank text can't be included.
        switchPersonalization.isChecked =
            brain?.personalizationIncluded == true && !brain.personalizationMarkdown.isNullOrBlank()
        personalizationBinding = false
        updatePersonalizationUi()
    }

    private fun beginPersonalizationEdit() {
        // Ignored during a full save, when the editor is disabled.
        if (personalizationSaving) return
        personalizationEditing = true
        personalizationNeedsSave = true
        // Editing always turns inclusion off; the switch is set without firing its listener.
        setPersonalizationSwitch(false)
        updatePersonalizationUi()
        // Posted so focus and caret placement run after updatePersonalizationUi has made the input
        // visible and enabled.
        inputPersonalization.post {
            inputPersonalization.requestFocus()
            inputPersonalization.setSelection(inputPersonalization.text?.length ?: 0)
            scrollTo(inputPersonalization)
        }
        schedulePersonalizationAutosave()
    }

    private fun preparePersonalizationForUse() {
        val raw = inputPersonalization.text?.toString().orEmpty()
        // Blank text can't be included: the switch flips back and nothing is saved.
        if (raw.isBlank()) {
            setPersonalizationSwitch(false)
            Toast.makeText(this, R.string.copilot_personalization_empty, Toast.LENGTH_SHORT).show()
            updatePersonalizationUi()
            return
        }
        // The field is rewritten only when canonicalizing changed the text; the flag keeps the
        // watcher quiet and is reset in finally even if setText throws.
        val cleaned = MarkdownHtml.canonicalizePersonalization(raw)
        personalizationFormatting = true
        try {
            if (cleaned != raw) {
                inputPersonalization.setText(cleaned)
                inputPersonalization.setSelection(cleaned.length)
            }
        } finally {
            personalizationFormatting = false
        }
        personalizationEditing = false
        personalizationNeedsSave = true
        updatePersonalizationUi()
        schedulePersonalizationAutosave()
    }

    private fun disablePersonalization() {
        // While editing, inclusion is already off, so only the text is autosaved; outside edit
        // mode the change is written at once with includeInPrompt false.
        if (personalizationEditing) {
            personalizationNeedsSave = true
            updatePersonalizationUi()
            schedulePersonalizationAutosave()
            return
        }
        personalizationNeedsSave = true
        updatePersonalizationUi()
        persistPersonalizationAsync(includeInPrompt = false)
    }

    private fun savePersonalization() {
        if (personalizationSaving) return
        // Include only when the switch is on and the editor is closed; e.g. Save during editing
        // writes the text with include false and then leaves edit mode.
        val include = switchPersonalization.isChecked && !personalizationEditing
        if (include) {
            val raw = inputPersonalization.text?.toString().orEmpty()
            if (raw.isBlank()) {
                setPersonalizationSwitch(false)
                updatePersonalizationUi()
                Toast.makeText(this, R.string.copilot_personalization_empty, Toast.LENGTH_SHORT).show()
                return
            }
            val cleaned = MarkdownHtml.canonicalizePersonalization(raw)
            personalizationFormatting = true
            try {
                if (cleaned != raw) {
                    inputPersonalization.setText(cleaned)
                    inputPersonalization.setSelection(cleaned.length)
                }
            } finally {
                personalizationFormatting = false
            }
        }
        // Edit mode ends only in onSaved, so a failed save leaves the editor open.
        persistPersonalizationAsync(include) { personalizationEditing = false }
    }

    private fun persistPersonalizationAsync(
        includeInPrompt: Boolean,
        onSaved: (() -> Unit)? = null,
    ) {
        // Without an identity nothing is written and the UI is left as it is.
        val targetIdentityId = identityId ?: return
        // A pending autosave is cancelled so it can't later overwrite this write with other
        // include flags.
        personalizationAutosave?.cancel()
        // Text is read on the main thread before switching to IO.
        val markdown = inputPersonalization.text?.toString().orEmpty()
        personalizationSaving = true
        updatePersonalizationUi()
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) {
                savePersonalizationOrError(targetIdentityId, markdown, includeInPrompt)
            }
            // lifecycleScope resumes on the main dispatcher, so the view updates below run on the
            // UI thread.
            personalizationSaving = false
            // savePersonalizationOrError returns the failure rather than throwing it; null means
            // success.
            if (error == null) {
                personalizationNeedsSave = false
                onSaved?.invoke()
            } else {
                Log.e("ShipBox.Copilot", "personalization save failed", error)
                personalizationNeedsSave = true
                Toast.makeText(this@CopilotActivity, R.string.copilot_save_failed, Toast.LENGTH_LONG).show()
            }
            updatePersonalizationUi()
        }
    }

    /**
     * 450 ms debounce, where each call cancels the last so only the latest text is written.
     * Failures are only logged and leave personalizationNeedsSave as it was.
     */
    private fun schedulePersonalizationAutosave() {
        personalizationAutosave?.cancel()
        // Cancelled before the identity check, so even with no identity an earlier pending write
        // is dropped.
        val targetIdentityId = identityId ?: return
        val markdown = inputPersonalization.text?.toString().orEmpty()
        // Include is written only when the switch is on, the editor is closed and no explicit save
        // is pending; e.g. while personalizationNeedsSave is true the autosave stores the text
        // with include false.
        val includeInPrompt = switchPersonalization.isChecked && !personalizationEditing && !personalizationNeedsSave
        personalizationAutosave = lifecycleScope.launch {
            // A cancel during the delay drops the write; cancelling does not interrupt blocking
            // work already inside withContext.
            delay(450)
            withContext(Dispatchers.IO) {
                autosavePersonalization(targetIdentityId, markdown, includeInPrompt)
            }
        }
    }

    private fun flushPersonalizationAutosave() {
        personalizationAutosave?.cancel()
        // Skipped while a full save runs, because the input is disabled then and that save already
        // carries the text.
        if (personalizationSaving) return
        val targetIdentityId = identityId ?: return
        val markdown = inputPersonalization.text?.toString().orEmpty()
        val includeInPrompt = switchPersonalization.isChecked && !personalizationEditing && !personalizationNeedsSave
        // Runs synchronously on the calling main thread, so the write completes before persist
        // goes on or the activity pauses; failures are only logged.
        runCatching {
            repo.saveIdentityPersonalization(targetIdentityId, markdown, includeInPrompt)
        }.onFailure { error ->
            Log.w("ShipBox.Copilot", "personalization flush failed", error)
        }
    }

    private fun setPersonalizationSwitch(checked: Boolean) {
        // No-op when unchanged; otherwise the listener is muted and the previous flag restored, so
        // a call made inside bindPersonalization doesn't end its muting early.
        if (switchPersonalization.isChecked == checked) return
        val previous = personalizationBinding
        personalizationBinding = true
        switchPersonalization.isChecked = checked
        personalizationBinding = previous
    }

    private fun updatePersonalizationUi() {
        val markdown = inputPersonalization.text?.toString().orEmpty()
        val hasMarkdown = markdown.isNotBlank()
        // Preview replaces the editor whenever there is text and edit mode is off; blank text
        // always shows the editor.
        val showPreview = !personalizationEditing && hasMarkdown
        personalizationInputLayout.visibility = if (showPreview) View.GONE else View.VISIBLE
        personalizationPreviewLabel.visibility = if (showPreview) View.VISIBLE else View.GONE
        personalizationPreview.visibility = if (showPreview) View.VISIBLE else View.GONE
        if (showPreview) {
            val html = MarkdownHtml.toHtml(inputPersonalization.text?.toString().orEmpty())
            personalizationPreview.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            personalizationPreview.text = null
        }
        inputPersonalization.isEnabled = !showPreview && !personalizationSaving
        // Include can only be toggled when there is text and no save runs.
        switchPersonalization.isEnabled = hasMarkdown && !personalizationSaving
        btnPersonalizationEdit.isEnabled = !personalizationEditing && !personalizationSaving
        btnPersonalizationSave.visibility = if (personalizationNeedsSave) View.VISIBLE else View.GONE
        btnPersonalizationSave.isEnabled = personalizationNeedsSave && !personalizationSaving
        // Order matters: editing wins, then an included text with a pending save shows "ready"
        // before "saved" is considered.
        personalizationStatus.text = when {
            personalizationEditing -> getString(R.string.copilot_personalization_editing)
            switchPersonalization.isChecked && personalizationNeedsSave -> getString(R.string.copilot_personalization_ready)
            switchPersonalization.isChecked && hasMarkdown -> getString(R.string.copilot_personalization_saved)
            hasMarkdown -> getString(R.string.copilot_personalization_disabled)
            else -> ""
        }
    }

    private fun persist() {
        // Personalization is written first and synchronously, even when the provider form has no
        // changes.
        flushPersonalizationAutosave()
        // Nothing changed since load or the last save, so nothing is written and the buttons are
        // just refreshed.
        if (baseline == currentSnapshot()) {
            refreshCtas()
            return
        }
        val aid = accountId; val iid = identityId
        if (aid == null || iid == null) {
            Toast.makeText(this, R.string.settings_ai_need_account, Toast.LENGTH_SHORT).show(); return
        }
        val enabled = switchCopilot.isChecked
        // With the switch off the mode is saved as "off" whatever button is checked.
        val mode = when {
            !enabled -> "off"
            modeGroup.checkedButtonId == R.id.modeAuto -> "auto"
            else -> "draft"
        }
        val model = resolvedModel()
        val provider = selectedProvider
        val baseUrl = provider?.chatUrl.orEmpty()
        val enteredKey = inputApiKey.text?.toString()?.trim().orEmpty()
        // New ids are minted only when no provider row was loaded; the secret name is "llm_key_"
        // followed by the provider id.
        val pid = providerId ?: Ids.llmProvider()
        val si = secretRef ?: "llm_key_$pid"
        val existingPolicy = repo.getAgentPolicy(iid)
        val existingProvider = existingPolicy?.providerConfigId?.let { repo.getLlmProvider(it) }
        val storedKey = existingProvider?.secretRef?.let { prefs.getLlmSecret(it) }.orEmpty()
        // A blank key field falls back to the key stored for the policy's provider, so re-saving
        // without retyping still passes the check below.
        val apiKey = enteredKey.ifBlank { storedKey }
        // Brand, model and key are all needed to build a provider row; with the switch off an
        // incomplete draft is allowed and the policy keeps its earlier provider.
        val hasProviderDraft = provider != null && model.isNotBlank() && apiKey.isNotBlank()
        if (enabled && !hasProviderDraft) {
            Toast.makeText(this, R.string.settings_ai_need_provider, Toast.LENGTH_SHORT).show(); return
        }

        val pc = if (hasProviderDraft) {
            // Only the "xai" slug gets its own kind; every other brand is saved as
            // openai_compatible, with the URL taken from the brand's chatUrl.
            val kind = if (provider?.slug.equals("xai", ignoreCase = true)) "xai" else "openai_compatible"
            LlmProviderConfig(pid, iid, aid, kind, provider?.name ?: if (kind == "xai") "xAI" else "Provedor", baseUrl, model, si)
        } else null
        // Without a new row the policy keeps its previous provider kind and config id.
        val providerKind = pc?.kind ?: existingPolicy?.providerKind
        val providerConfigId = pc?.id ?: existingPolicy?.providerConfigId

        val language = languageCode(inputLanguage.text?.toString().orEmpty())
        // The form as saved, taken now, so edits made while the save runs keep the form dirty.
        val savedSnapshot = currentSnapshot()
        // Disables the switch and both buttons before launching, so a second tap can't start
        // another save.
        setSaving(true)
        lifecycleScope.launch {
            var error: Throwable? = null
            // Any exception from the IO block, SQLite errors included, is caught here and shown
            // through formatSaveError; a null result is treated as failure too.
            val savedPolicy = try {
                withContext(Dispatchers.IO) {
                    // The secret is written before the provider row, and only when the user typed
                    // a key. Provider, brain and policy are then saved in one transaction.
                    savePolicy(enteredKey, si, iid, language, enabled, mode, providerKind, providerConfigId, existingPolicy, pc)
                }
            } catch (e: Exception) {
                error = e
                Log.e("ShipBox.Copilot", "save failed", e)
                null
            }
            setSaving(false)
            if (savedPolicy == null) {
                Toast.makeText(this@CopilotActivity, formatSaveError(error), Toast.LENGTH_LONG).show()
                return@launch
            }
            // Only a successful save moves the baseline.
            baseline = savedSnapshot
            // Ids are updated so the next save targets the same row and secret instead of minting
            // new ones.
            providerId = pc?.id ?: existingProvider?.id
            secretRef = pc?.secretRef ?: existingProvider?.secretRef
            Toast.makeText(this@CopilotActivity, R.string.copilot_saved, Toast.LENGTH_SHORT).show()
            refreshCtas()
        }
    }

    private fun setSaving(on: Boolean) {
        saving = on
        switchCopilot.isEnabled = !on
        if (on) {
            btnTest.isEnabled = false
            btnSave.isEnabled = false; btnSave.setText(R.string.copilot_saving)
        } else {
            // refreshCtas recomputes labels and enablement once saving is false again.
            refreshCtas()
        }
    }

    /** Testa a conexão com o provedor e guarda a impressão digital da configuração validada. */
    private fun testConnection() {
        if (testing) return
        // An already validated config is not probed again; the buttons are just refreshed.
        if (isValidated()) {
            refreshCtas()
            return
        }
        val baseUrl = selectedProvider?.chatUrl.orEmpty()
        val model = resolvedModel()
        val key = inputApiKey.text?.toString()?.trim().orEmpty()
        // Unlike persist, the test uses only the typed key, never the stored one.
        if (baseUrl.isBlank() || model.isBlank() || key.isBlank()) {
            Toast.makeText(this, R.string.settings_ai_need_provider, Toast.LENGTH_SHORT).show(); return
        }
        // Fingerprint is taken from the values at start, so edits made during the probe leave the
        // form unvalidated afterwards.
        val fingerprint = providerFingerprint(baseUrl, model, key)
        // Fingerprint is stored under the identity id captured now; with no identity a successful
        // probe stores nothing and the form stays unvalidated.
        val aid = identityId
        testing = true; testSpinner.visibility = View.VISIBLE
        btnTest.isEnabled = false
        btnSave.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { testConnectionResult(baseUrl, key, model) }
            testing = false; testSpinner.visibility = View.GONE
            // Success only records the fingerprint; refreshCtas then reads it to show the ok dot
            // and hide Test.
            result.fold(
                onSuccess = {
                    if (aid != null) prefs.setLlmValidationFingerprint(aid, fingerprint)
                },
                onFailure = { e ->
                    Log.w("ShipBox.Copilot", "probe failed", e)
                    Toast.makeText(this@CopilotActivity, formatProbeError(e), Toast.LENGTH_LONG).show()
                },
            )
            refreshCtas()
        }
    }

    private fun configureScrollFocus(view: View) {
        // Posted so the scroll runs after layout, such as the resize when the keyboard opens.
        scroll.post { scroll.smoothScrollTo(0, view.bottom) }
    }

    private fun scrollTo(view: View) = configureScrollFocus(view)

    /** Rola até o campo focado e reavalia o estado pendente a cada edição. */
    private fun listenForDirtyChanges(edit: TextInputEditText) {
        edit.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) scrollTo(v) }
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!binding) refreshDirtyState()
            }
        })
    }

    /** Estado atual do formulário, comparado com o último carregado/salvo. */
    private fun currentSnapshot() = UiSnapshot(
        enabled = switchCopilot.isChecked,
        mode = when {
            // Mirrors persist's mode mapping, so switching Draft and Auto while the switch is off
            // doesn't make the form dirty.
            !switchCopilot.isChecked -> "off"
            modeGroup.checkedButtonId == R.id.modeAuto -> "auto"
            else -> "draft"
        },
        model = inputModel.text?.toString()?.trim().orEmpty(),
        baseUrl = selectedProvider?.chatUrl.orEmpty(),
        apiKey = inputApiKey.text?.toString()?.trim().orEmpty(),
        language = languageCode(inputLanguage.text?.toString().orEmpty()),
    )

    private fun refreshDirtyState() {
        if (binding) return
        refreshCtas()
    }

    // Validado só se a última conexão testada com sucesso tem a mesma URL, modelo e chave de agora.
    private fun isValidated(): Boolean {
        // No identity, or any blank URL, model or key, means not validated.
        val aid = identityId ?: return false
        val baseUrl = selectedProvider?.chatUrl.orEmpty()
        val model = resolvedModel()
        val key = inputApiKey.text?.toString()?.trim().orEmpty()
        if (baseUrl.isBlank() || model.isBlank() || key.isBlank()) return false
        // Compares SHA-256 digests; e.g. changing one character of the key gives a different
        // digest and drops validation.
        return prefs.llmValidationFingerprint(aid) == providerFingerprint(baseUrl, model, key)
    }

    private fun refreshCtas() {
        // While a save runs, setSaving keeps the buttons as it set them and calls this at the end.
        if (saving) return
        // Against a null baseline this is always true.
        val dirty = baseline != currentSnapshot()
        val ok = isValidated()
        providerOkDot.animate().cancel(); providerOkDot.alpha = 1f
        providerOkDot.visibility = if (ok) View.VISIBLE else View.GONE
        btnTest.visibility = if (ok) View.GONE else View.VISIBLE
        // Test is disabled while a probe runs and hidden once the config is validated.
        btnTest.isEnabled = !testing && !ok
        btnSave.visibility = View.VISIBLE

        // Only when saved, validated and switched on does Save become a disabled "active" label;
        // otherwise it is enabled for unsaved changes when no test runs.
        if (!dirty && ok && switchCopilot.isChecked) {
            // Estado final: validado, salvo e ativo.
            btnSave.isEnabled = false
            btnSave.setText(R.string.copilot_ia_active)
            return
        }
        btnSave.isEnabled = dirty && !testing
        btnSave.setText(R.string.settings_ai_save)
    }

    private fun updateModeAppearance() {
        val accent = androidx.core.content.ContextCompat.getColor(this, R.color.coffee_accent)
        val inactive = androidx.core.content.ContextCompat.getColor(this, R.color.coffee_surface_alt)
        val activeText = androidx.core.content.ContextCompat.getColor(this, R.color.coffee_accent_text)
        val inactiveText = androidx.core.content.ContextCompat.getColor(this, R.color.coffee_text)
        val selected = modeGroup.checkedButtonId
        // Tint and text color are set per button from checkedButtonId, so only the selected button
        // gets the accent.
        listOf(modeDraft, modeAuto).forEach { button ->
            val isSelected = button.id == selected
            button.backgroundTintList = ColorStateList.valueOf(if (isSelected) accent else inactive)
            button.setTextColor(if (isSelected) activeText else inactiveText)
            button.refreshDrawableState()
        }
    }

    /** Modal pequeno, alto estável e lista simples do próprio app. */
    private fun showLanguagePicker() {
        val dialog = AlertDialog.Builder(this).create()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A minimum of 58% of screen height keeps the dialog from shrinking as the filter
            // narrows the list.
            minimumHeight = (resources.displayMetrics.heightPixels * 0.58f).toInt()
            setPadding(dp(20), dp(18), dp(20), dp(8))
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.coffee_surface))
        }
        val title = TextView(this).apply {
            text = getString(R.string.copilot_language_picker_title)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.coffee_text))
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        }
        val search = EditText(this).apply {
            hint = getString(R.string.copilot_language_search)
            isSingleLine = true
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.coffee_text))
            setHintTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.coffee_text_muted))
            setPadding(0, dp(12), 0, dp(8))
        }
        val list = ListView(this).apply {
            divider = null
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.coffee_surface))
        }
        content.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the list take all space left below title and search.
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dialog.setView(content)

        // Tracks the filtered options so a click position maps to what the list currently shows.
        var shown = languages
        val adapter = android.widget.ArrayAdapter(this, R.layout.item_language_option, shown.map { it.label }.toMutableList())
        list.adapter = adapter
        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: android.text.Editable?) {
                shown = filterLanguages(adapter, s?.toString().orEmpty())
            }
        })
        list.setOnItemClickListener { _, _, position, _ ->
            shown.getOrNull(position)?.let {
                inputLanguage.setText(it.label, false)
                // inputLanguage has no text watcher, so the dirty check is triggered here by hand.
                refreshDirtyState()
                dialog.dismiss()
            }
        }

        dialog.setOnShowListener {
            // Size is set on show, once the dialog window exists: 92% of screen width and 78% of
            // height.
            dialog.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.92f).toInt(),
                (resources.displayMetrics.heightPixels * 0.78f).toInt(),
            )
            dialog.window?.setGravity(Gravity.CENTER)
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            search.requestFocus()
        }
        dialog.show()
    }

    private fun filterLanguages(adapter: android.widget.ArrayAdapter<String>, query: String): List<LanguageOption> {
        val needle = query.trim().lowercase(Locale.getDefault())
        // Matches label or code as substrings, ignoring case; e.g. "br" finds "pt-BR" by its code.
        val filtered = if (needle.isBlank()) languages else languages.filter {
            it.label.lowercase(Locale.getDefault()).contains(needle) || it.code.lowercase(Locale.getDefault()).contains(needle)
        }
        // The same adapter is refilled in place, so the ListView keeps its adapter.
        adapter.clear(); adapter.addAll(filtered.map { it.label }); adapter.notifyDataSetChanged()
        return filtered
    }

    private fun buildLanguages(): List<LanguageOption> {
        // Languages in this map get a fixed region and a language-REGION code; e.g. "pt" becomes
        // code "pt-BR".
        val preferredRegions = mapOf(
            "ar" to "SA", "bn" to "BD", "cs" to "CZ", "da" to "DK", "de" to "DE", "el" to "GR",
            "en" to "US", "es" to "ES", "fa" to "IR", "fi" to "FI", "fr" to "FR", "he" to "IL",
            "hi" to "IN", "hu" to "HU", "id" to "ID", "it" to "IT", "ja" to "JP", "ko" to "KR",
            "ms" to "MY", "nb" to "NO", "nl" to "NL", "pl" to "PL", "pt" to "BR", "ro" to "RO",
            "ru" to "RU", "sk" to "SK", "sv" to "SE", "th" to "TH", "tr" to "TR", "uk" to "UA",
            "ur" to "PK", "vi" to "VN", "zh" to "CN",
        )
        val explicit = preferredRegions.map { (language, region) -> languageOption("$language-$region", language, region) }
        // Every other ISO language takes the first available locale that has a country, or none,
        // and keeps the bare language as its code.
        val remaining = Locale.getISOLanguages().filter { it !in preferredRegions }
            .map { language ->
                val region = Locale.getAvailableLocales().firstOrNull { it.language == language && it.country.isNotBlank() }?.country
                languageOption(language, language, region)
            }
        // Duplicate labels are dropped ignoring case, keeping the first, so explicit entries win
        // over later ones with the same label.
        return (explicit + remaining)
            .distinctBy { it.label.lowercase(Locale.getDefault()) }
            .sortedWith(BuildLanguagesComparator(String.CASE_INSENSITIVE_ORDER))
    }

    private fun languageOption(code: String, language: String, region: String?): LanguageOption {
        val locale = if (region.isNullOrBlank()) Locale(language) else Locale(language, region)
        // Name in the language itself, or in English when the platform has none; e.g. pt-BR gives
        // "português", capitalized below.
        val name = locale.getDisplayLanguage(locale).ifBlank { locale.getDisplayLanguage(Locale.ENGLISH) }
        // The country is also named in the language itself, e.g. " (Brasil)" for pt-BR.
        val country = if (region.isNullOrBlank()) "" else " (${locale.getDisplayCountry(locale)})"
        return LanguageOption(code, "${flagForRegion(region)}  ${name.replaceFirstChar { it.titlecase(Locale.getDefault()) }}$country")
    }

    private fun flagForRegion(region: String?): String {
        // Anything but a two-letter region gets a fixed fallback symbol.
        if (region.isNullOrBlank() || region.length != 2) return "🇺🇳"
        val cc = region.uppercase(Locale.US)
        // Each uppercase letter is shifted by a fixed offset to one code point, and
        // Character.toChars is needed because the result is beyond a single UTF-16 char.
        return cc.map { char -> String(Character.toChars(127397 + char.code)) }.joinToString("")
    }

    /**
     * An unknown code shows the first sorted label, so that language is what the next save stores.
     */
    private fun languageLabel(code: String): String = languages.firstOrNull { it.code == code }?.label ?: languages.first().label

    /**
     * Exact label first, then the first option in sorted order whose code appears in the text,
     * then pt-BR.
     */
    private fun languageCode(label: String): String = languages.firstOrNull { it.label == label }?.code
        ?: languages.firstOrNull { label.contains(it.code) }?.code
        ?: "pt-BR"

    /** Evita exibir a exceção bruta do SQLite para o usuário. */
    private fun formatSaveError(err: Throwable?): String = when (err) {
        is SQLiteConstraintException ->
            "A configuração não foi aceita. Escolha um provedor da lista e tente salvar novamente."
        is IllegalArgumentException ->
            "A configuração ficou incompleta. Confira o provedor, o modelo e a chave."
        else -> "Não foi possível salvar a configuração. Tente novamente."
    }

    /** Erro humano + detalhe técnico da falha + versão do app. */
    private fun formatProbeError(err: Throwable): String {
        // The user message comes from AgentOrchestrator's mapping; the lines below add a short
        // detail parsed from the exception text.
        val msg = AgentOrchestrator.mapExceptionToError(err).second
        val raw = err.message.orEmpty()
        // A message containing "LLM HTTP 401" with no URL part gives the detail "HTTP 401"; with
        // the URL part the POST line is added.
        val http = Regex("""LLM HTTP (\d+)""").find(raw)?.groupValues?.getOrNull(1)
        val url = Regex(""" at (https?://\S+):""").find(raw)?.groupValues?.getOrNull(1)
        // Falls back to the first 160 characters of the message, or the exception class name when
        // it is blank.
        val detail = when {
            http != null && url != null -> "HTTP $http\nPOST $url"
            http != null -> "HTTP $http"
            raw.contains("timeout", ignoreCase = true) -> "tempo esgotado"
            raw.contains("cleartext", ignoreCase = true) -> "HTTP sem TLS bloqueado"
            raw.contains("Unable to resolve", ignoreCase = true) || raw.contains("UnknownHost", ignoreCase = true) -> "endereço não resolve"
            else -> raw.takeIf { it.isNotBlank() }?.take(160) ?: err::class.java.simpleName
        }
        return "$msg\n$detail\napp ${BuildConfig.VERSION_NAME}"
    }

    private fun providerFingerprint(baseUrl: String, model: String, apiKey: String): String {
        // NUL separators keep the fields apart, e.g. model "ab" with key "c" and model "a" with
        // key "bc" hash differently.
        val raw = baseUrl + '\u0000' + model + '\u0000' + apiKey
        // toByteArray uses UTF-8; each digest byte becomes two hex digits, 64 characters in all.
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Truncates toward zero, e.g. 6 dp at density 2.625 gives 15 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onPause() {
        // Writes any pending autosave before pausing, since the debounced job lives in
        // lifecycleScope and is cancelled if the activity is destroyed.
        flushPersonalizationAutosave()
        super.onPause()
    }
}
