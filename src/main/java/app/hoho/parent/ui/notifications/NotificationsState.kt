package app.hoho.parent.ui.notifications

import app.hoho.core.api.NotificationItem

/**
 * 알림 목록 UI State.
 */
data class NotificationsState(
    val loaded: Boolean = false,
    val items: List<NotificationItem> = emptyList(),
    val error: String? = null,
)
