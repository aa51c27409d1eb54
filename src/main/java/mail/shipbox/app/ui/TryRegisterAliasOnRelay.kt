/*
 * Tries to register an alias on the relay for an account, turning any thrown failure into a logged
 * warning and a false result.
 */
package mail.shipbox.app.ui

import android.util.Log

internal suspend fun SettingsActivity.tryRegisterAliasOnRelay(
        accountId: String,
        email: String,
    ): Boolean =
        runCatching { registerAliasOnRelay(accountId, email) }
            .onFailure {
                Log.w(
                    "SettingsActivity",
                    "alias relay register failed: ${it.message}",
                )
            }.isSuccess
