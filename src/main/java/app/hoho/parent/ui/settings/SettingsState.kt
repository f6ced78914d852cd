/*
 * Immutable settings-screen state; invitations and message are null until set, busy starts false
 * and serverUrl empty.
 */
package app.hoho.parent.ui.settings

import app.hoho.core.api.ChildInvitation
import app.hoho.core.api.GuardianInvitation

data class SettingsState(
    val childInvite: ChildInvitation? = null,
    val guardianInvite: GuardianInvitation? = null,
    val busy: Boolean = false,
    val serverUrl: String = "",
    val message: String? = null,
)
