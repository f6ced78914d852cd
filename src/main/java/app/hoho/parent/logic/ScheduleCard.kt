package app.hoho.parent.logic

import app.hoho.core.api.ScheduleEntry

/** 스케줄 목록 표시용 래퍼. */
data class ScheduleCard(
    val entry: ScheduleEntry,
    val enabled: Boolean,
    val custom: Boolean = false,
)
