/*
 * Invokable reference bound to a receiver; invoking it casts the receiver to
 * NotificationsViewModel and calls markAllRead, so any other receiver fails.
 */
package app.hoho.parent.ui.notifications

import kotlin.jvm.internal.FunctionReferenceImpl

private class MarkAllReadAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    NotificationsViewModel::class.java,
    "markAllRead",
    "markAllRead()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as NotificationsViewModel).markAllRead()
    }
}
