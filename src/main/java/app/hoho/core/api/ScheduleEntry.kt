package app.hoho.core.api

import kotlinx.serialization.Serializable

/**
 * A weekly window: days are ISO weekdays (1 = Monday … 7 = Sunday), start and end are "HH:mm"
 * local times; an end before the start runs past midnight into the next day.
 */
@Serializable
data class ScheduleEntry(
    val id: String,
    val mode: String,
    val days: List<Int>,
    val start: String,
    val end: String,
)
