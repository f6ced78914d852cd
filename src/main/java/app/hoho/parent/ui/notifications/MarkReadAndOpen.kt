/*
 * Click handler for one notification: it marks the item read, then calls onOpenRequests for type
 * extension_request, else onOpenChild with childId when present, else nothing.
 */
package app.hoho.parent.ui.notifications

import app.hoho.core.api.NotificationItem

internal class MarkReadAndOpen(
    private val vm: NotificationsViewModel,
    private val item: NotificationItem,
    private val onOpenRequests: () -> Unit,
    private val onOpenChild: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.markRead(item)
        when {
            item.type == "extension_request" -> onOpenRequests()
            item.childId != null -> onOpenChild(item.childId!!)
            else -> Unit
        }
    }
}
