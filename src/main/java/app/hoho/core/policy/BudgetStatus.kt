/*
 * Seconds counted against a budget; total and remaining may be null.
 */
package app.hoho.core.policy

data class BudgetStatus(
    val countedSeconds: Long,
    val totalSeconds: Long?,
    val remainingSeconds: Long?,
)
