/*
 * Loads a parent's pending and recently decided extension requests, along with the children list,
 * and exposes them as one state flow. refresh runs three fetches at once, waits for all of them,
 * then merges the results into the state. decide sends an approve, deny or unlock choice, turns
 * the outcome into a message and then calls refresh. The UI calls consumeMessage once it has shown
 * that message.
 */
package app.hoho.parent.ui.requests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.ExtensionDecisionRequest
import app.hoho.core.api.ExtensionRequest
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds pending/recent extension requests and decides them. The parent can approve a time
 * boost, deny, or unlock the whole day. The queue is loaded from the backend and updated
 * after a decision by simple re-fetch (no optimistic placeholder).
 */
class RequestsViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Only this class writes the state, always through update, so each change copies the current
     * value.
     */
    private val _state = MutableStateFlow(RequestsState())
    val state: StateFlow<RequestsState> = _state.asStateFlow()

    /** Observes the shared children list. */
    val children: StateFlow<List<ChildSummary>> = container.family.children

    /**
     * Each request fetch catches its own error and returns it as a Failure, so one failed call
     * does not cancel its sibling. CancellationException is rethrown so clearing viewModelScope
     * still stops the work.
     */
    fun refresh() {
        viewModelScope.launch {
            val pendingDeferred = async {
                try {
                    ApiResult.Success(container.api.extensionRequests("pending"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            val recentDeferred = async {
                try {
                    ApiResult.Success(container.api.extensionRequests(null))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            val childrenDeferred = async { container.family.refreshChildren() }

            val pending = pendingDeferred.await()
            val recent = recentDeferred.await()
            childrenDeferred.await()

            // A failed fetch keeps the previous list. If pending fails after an earlier success,
            // loaded stays true and the old pending list remains, but error is set. Error reflects
            // only the pending fetch and clears on its next success.
            _state.update { current ->
                current.copy(
                    loaded = current.loaded || pending is ApiResult.Success,
                    pending = pending.getOrNull() ?: current.pending,
                    // Only already-decided requests, at most 10.
                    processed = recent.getOrNull()?.filter { it.status != "pending" }?.take(10) ?: current.processed,
                    error = (pending as? ApiResult.Failure)?.error?.userMessage(),
                )
            }
        }
    }

    fun decide(request: ExtensionRequest, decision: String) {
        // Repeated taps on a request whose call is still running are ignored. Its id leaves
        // inFlight after either outcome.
        if (request.id in _state.value.inFlight) return
        _state.update { it.copy(inFlight = it.inFlight + request.id) }
        viewModelScope.launch {
            val result = try {
                ApiResult.Success(container.api.decideExtensionRequest(request.id, ExtensionDecisionRequest(decision)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }

            // On success, any decision string not matched here gets the 30-minute message. A
            // conflict is recognized by either the error code or HTTP 409.
            val message = when (result) {
                is ApiResult.Success -> when (decision) {
                    "approve_10" -> "10분을 더 줬어요"
                    "unlock_today" -> "오늘만 모두 해제했어요"
                    "deny" -> "${request.childName}의 요청을 거절했어요"
                    else -> "30분을 더 줬어요"
                }
                is ApiResult.Failure -> when (result.error.code) {
                    "CONFLICT" -> "이미 처리된 요청이에요"
                    else -> if (result.error.httpStatus == 409) "이미 처리된 요청이에요" else result.error.userMessage()
                }
            }

            // The id is released and the message set before the re-fetch, so the item becomes
            // actionable again even if refresh fails.
            _state.update { it.copy(inFlight = it.inFlight - request.id, message = message) }
            // Re-fetch the queue so the decided item moves out of "pending".
            refresh()
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
