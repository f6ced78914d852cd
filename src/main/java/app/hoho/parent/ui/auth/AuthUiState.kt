/*
 * Immutable snapshot of form inputs and status flags; every field defaults to empty, false or
 * null, so AuthUiState() starts blank.
 */
package app.hoho.parent.ui.auth

data class AuthUiState(
    val email: String = "",
    val password: String = "",
    val displayName: String = "",
    val familyName: String = "",
    val inviteCode: String = "",
    val withInvite: Boolean = false,
    val serverUrl: String = "",
    val showAdvanced: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
)
