/*
 * Registers a replacement email as an alias on the relay under the identity's account, returning
 * false and logging a warning when registration throws.
 */
package mail.shipbox.app.ui

import android.util.Log
import mail.shipbox.app.data.IdentityRow

internal suspend fun SettingsActivity.tryRegisterReplacementOnRelay(
        identity: IdentityRow,
        email: String,
    ): Boolean =
        runCatching { registerAliasOnRelay(identity.accountId, email) }
            .onFailure {
                Log.w(
                    "SettingsActivity",
                    "replace relay register failed: ${it.message}",
                )
            }.isSuccess
