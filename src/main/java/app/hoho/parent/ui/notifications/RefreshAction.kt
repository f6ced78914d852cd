/*
 * Invokable reference bound to a receiver; invoking it casts the receiver to
 * NotificationsViewModel and calls refresh, so any other receiver fails.
 */
package app.hoho.parent.ui.notifications

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshAction(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    NotificationsViewModel::class.java,
    "refresh",
    "refresh()V",
    0,
), () -> Any? {
    override fun invoke() {
        (receiver as NotificationsViewModel).refresh()
    }
}
