/*
 * Outcome of a check: permission, the DecisionReason behind it, and optional remaining seconds.
 */
package app.hoho.core.policy

data class Decision(
    val allowed: Boolean,
    val reason: DecisionReason,
    val remainingSeconds: Long?,
)
