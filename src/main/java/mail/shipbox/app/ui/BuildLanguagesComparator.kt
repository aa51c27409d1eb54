package mail.shipbox.app.ui

/** Orders language options by their label using the given comparator. */
internal class BuildLanguagesComparator(private val comparator: Comparator<String>) :
    Comparator<CopilotActivity.LanguageOption> {
    /**
     * Only labels are compared, so options with equal labels compare as equal.
     */
    override fun compare(a: CopilotActivity.LanguageOption, b: CopilotActivity.LanguageOption): Int =
        comparator.compare(a.label, b.label)
}
