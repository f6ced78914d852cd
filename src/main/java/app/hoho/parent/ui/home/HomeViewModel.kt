/*
 * Holds home-screen state and device commands for the children. Children, family, user and command
 * progress are read straight from the container. HomeExtras holds what refresh() works out itself.
 * refresh() reloads me if it is null, then the children, then fetches notifications and, for each
 * eligible child, its geofences concurrently. It folds all of this into a single extras update.
 * Commands go through container.commands, are skipped while that device is busy, and pass a
 * callback that refreshes the children.
 */
package app.hoho.parent.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.CommandRequest
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(private val container: AppContainer) : ViewModel() {
    val children = container.family.children
    val loaded = container.family.loaded
    val me = container.family.me
    val commandProgress = container.commands.progress

    private val _extras = MutableStateFlow(HomeExtras())
    val extras: StateFlow<HomeExtras> = _extras.asStateFlow()

    // Guards against overlapping refreshes.
    private var refreshing = false

    fun refresh(manual: Boolean = false) {
        // The flag is set synchronously here and cleared only at the end of the coroutine, so
        // calls made while a refresh runs return without effect.
        if (refreshing) return
        refreshing = true
        // Only manual refreshes show the indicator, but the final update clears it either way.
        if (manual) _extras.update { it.copy(refreshing = true) }
        viewModelScope.launch {
            // me is reloaded only while it is still null.
            if (container.family.me.value == null) container.family.refreshMe()
            val result = container.family.refreshChildren()
            // error is null on success, so a successful refresh clears an earlier message.
            val error = (result as? ApiResult.Failure)?.error?.userMessage()

            // Failed calls become an ApiResult.Failure; only successful
            // results are used. Geofences are fetched for all children
            // concurrently.
            val notifications = try {
                ApiResult.Success(container.api.notifications(50))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the coroutine instead of becoming a
                // Failure.
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }.getOrNull()
            // If the children call failed this list is empty, but the resulting map is then
            // discarded below and the previous one is kept.
            val inside = (result as? ApiResult.Success)?.value
                .orEmpty()
                // Only children with a device and a fresh location are checked.
                .filter { it.device != null && it.location?.stale == false }
                .map { child ->
                    async {
                        try {
                            ApiResult.Success(container.api.geofences(child.childId))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            ApiResult.Failure(e.toApiError())
                        }.getOrNull()
                            .orEmpty()
                            .firstOrNull { it.enabled && it.state == "inside" }
                            ?.let { child.childId to it.label }
                    }
                }
                .awaitAll()
                .filterNotNull()
                .toMap()

            // A failed notifications call keeps the old unread count. Otherwise a list of 5 with 2
            // unread gives 2.
            _extras.update {
                it.copy(
                    refreshing = false,
                    error = error,
                    unreadNotifications = notifications?.count { n -> !n.read }
                        ?: it.unreadNotifications,
                    insideGeofence = if (result is ApiResult.Success) inside
                    else it.insideGeofence,
                )
            }
            // Cleared only after the state update, so a new refresh can start once this one has
            // finished.
            refreshing = false
        }
    }

    /**
     * Same check send() applies before dispatching.
     */
    fun isBusy(deviceId: String) = container.commands.isBusy(deviceId)

    fun lock(deviceId: String) = send(deviceId, CommandRequest.lock())
    fun unlock(deviceId: String) = send(deviceId, CommandRequest.unlock())
    fun addMinutes(deviceId: String, minutes: Int) =
        send(deviceId, CommandRequest.addMinutes(minutes))

    private fun send(deviceId: String, request: CommandRequest) {
        // A request for a busy device is dropped silently, with no error reported.
        if (container.commands.isBusy(deviceId)) return
        // Launched on the app scope, not viewModelScope, so the refresh
        // outlives this ViewModel.
        container.commands.send(deviceId, request) {
            container.appScope.launch { container.family.refreshChildren() }
        }
    }
}
