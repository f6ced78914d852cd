package app.hoho.parent.ui.child

/** Pending schedule time edit: target card id, whether the start time is edited, and its initial value. */
internal data class TimeEdit(val id: String, val isStart: Boolean, val initial: String)
