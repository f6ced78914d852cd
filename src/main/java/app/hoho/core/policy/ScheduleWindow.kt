package app.hoho.core.policy

import app.hoho.core.api.ScheduleEntry
import java.time.Instant

/**
 * One concrete occurrence of a [ScheduleEntry], resolved to the instants [start, end).
 */
data class ScheduleWindow(
    val entry: ScheduleEntry,
    val start: Instant,
    val end: Instant,
)
