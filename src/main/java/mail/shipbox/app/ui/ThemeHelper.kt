/*
 * Stores and applies a light or dark preference through AppCompat's app-wide default night mode.
 * Any stored value other than "dark" is treated as light. toggle saves the new mode before
 * applying it.
 */
package mail.shipbox.app.ui

import androidx.appcompat.app.AppCompatDelegate
import mail.shipbox.app.data.PreferencesStore

object ThemeHelper {

    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    fun applyFromPrefs(prefs: PreferencesStore) {
        apply(prefs.themeMode())
    }

    fun apply(mode: String) {
        AppCompatDelegate.setDefaultNightMode(
            if (mode == MODE_DARK) AppCompatDelegate.MODE_NIGHT_YES
            else AppCompatDelegate.MODE_NIGHT_NO,
        )
    }

    fun isDarkMode(prefs: PreferencesStore): Boolean = prefs.themeMode() == MODE_DARK

    fun toggle(prefs: PreferencesStore) {
        val next = if (isDarkMode(prefs)) MODE_LIGHT else MODE_DARK
        prefs.setThemeMode(next)
        apply(next)
    }
}
