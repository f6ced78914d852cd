package app.hoho.parent.ui.child

import app.hoho.core.api.Command
import app.hoho.core.api.InstalledApp
import app.hoho.core.api.Policy
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.UsageResponse
import app.hoho.parent.logic.ScheduleCard

/** Screen state — a single immutable snapshot replaced on each update. */
data class ChildDetailState(
    val loading: Boolean = true,
    val error: String? = null,
    val usage: UsageResponse? = null,
    val usageError: String? = null,
    val apps: List<InstalledApp> = emptyList(),
    val appsError: String? = null,
    val commands: List<Command> = emptyList(),
    val policy: Policy? = null,
    val draft: PolicyPayload? = null,
    val scheduleCards: List<ScheduleCard> = emptyList(),
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val message: String? = null,
)
