package app.hoho.core.ui

/** A labelled bar for one day. */
data class DayBar(
    val label: String,
    val seconds: Long,
    val isToday: Boolean = false,
)
