/*
 * Keeps the notifications screen state in a StateFlow and changes it from network calls run in the
 * view model's scope. refresh fetches up to 50 items; success sets the state's first three
 * properties positionally to true, the fetched list and null, while failure only sets the error
 * text and keeps the old items. The mark-read methods flip items to read locally first, then send
 * requests whose results are dropped.
 */
package app.hoho.parent.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.NotificationItem
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationsViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(NotificationsState())
    val state = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val r = try {
                ApiResult.Success(container.api.notifications(50))
            } catch (e: CancellationException) {
                // Rethrowing lets scope cancellation end the coroutine instead of showing up as an
                // error message.
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            when (r) {
                is ApiResult.Success -> _state.update { it.copy(true, r.value, null) }
                is ApiResult.Failure -> _state.update { it.copy(error = r.error.userMessage()) }
            }
        }
    }

    fun markRead(item: NotificationItem) {
        // Already-read items send no request and leave the state unchanged.
        if (item.read) return
        _state.update { it.copy(items = it.items.map { n -> if (n.id == item.id) n.copy(read = true) else n }) }
        viewModelScope.launch {
            try {
                container.api.markNotificationRead(item.id)
                ApiResult.Success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            // Optimistic: if the call failed, the next refresh shows the real state.
        }
    }

    fun markAllRead() {
        // Captured before the update below, since afterwards nothing would count as unread.
        val unread = _state.value.items.filter { !it.read }
        _state.update { it.copy(items = it.items.map { n -> n.copy(read = true) }) }
        viewModelScope.launch {
            // Calls run one after another; a failed call does not stop the rest, but cancellation
            // does.
            unread.forEach { n ->
                try {
                    container.api.markNotificationRead(n.id)
                    ApiResult.Success(Unit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
        }
    }
}
