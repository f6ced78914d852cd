/*
 * Holds the location screen's state for one selected child: the latest position, that child's
 * geofences, a one-shot message and a saving flag. Both refresh and select settle on a child id
 * and end in load. load fetches the geofences alongside the latest location and writes them only
 * if that child is still selected. requestLocation hands a refresh command to container.commands
 * and reloads when it finishes. addGeofence and deleteGeofence share the saving flag, so only one
 * edit runs at a time. Every server call goes through apiCall, which turns exceptions into
 * ApiResult.Failure.
 */
package app.hoho.parent.ui.location

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.CommandRequest
import app.hoho.core.api.Geofence
import app.hoho.core.api.GeofenceCreateRequest
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.data.userMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 위치 탭: 고른 자녀의 마지막 위치와 안전구역, 새 위치 요청.
 * The selected child is kept across refreshes; without one (or when it is gone) the first child is
 * taken.
 */
class LocationViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * These are passed through from container.family and container.commands rather than copied
     * into state, so they change whenever those stores change.
     */
    val children = container.family.children
    val loaded = container.family.loaded
    val commandProgress = container.commands.progress

    /**
     * Every write goes through update, which applies the change atomically, so coroutines
     * finishing in any order don't undo each other's fields.
     */
    private val _state = MutableStateFlow(LocationState())
    val state: StateFlow<LocationState> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val result = container.family.refreshChildren()
            // A failure only sets a message. The code still goes on with whatever list the store
            // already holds, so a failed refresh can still reload the selected child.
            if (result is ApiResult.Failure) _state.update { it.copy(message = result.error.userMessage()) }
            val children = container.family.children.value
            val current = _state.value.selectedChildId
            // The current selection is kept only if it is still among the children; otherwise the
            // first child is taken. With an empty list the coroutine returns without touching
            // state. Example: selected "c2" with the list now [c1] gives id c1, which differs from
            // current, so the state resets to Loading.
            val id = current?.takeIf { c -> children.any { it.childId == c } }
                ?: children.firstOrNull()?.childId
                ?: return@launch
            // A new choice starts from Loading; the same child keeps what it shows while reloading.
            if (id != current) {
                _state.update { it.copy(selectedChildId = id, latest = LatestState.Loading, geofences = emptyList()) }
            }
            // This runs even when the id is unchanged, so a refresh also reloads the child already
            // shown.
            load(id)
        }
    }

    fun select(childId: String) {
        // Picking the child already shown does nothing: no Loading flash and no second load.
        if (childId == _state.value.selectedChildId) return
        _state.update { it.copy(selectedChildId = childId, latest = LatestState.Loading, geofences = emptyList()) }
        // A load still running for the previous child is not cancelled; its answer is dropped by
        // the selectedChildId check in load.
        viewModelScope.launch { load(childId) }
    }

    /**
     * Loads the child's latest location and geofences together. A child without a device is
     * NoDevice; a 404 means the server has no location yet. A failed geofence fetch keeps the list.
     */
    private suspend fun load(childId: String) = coroutineScope {
        // The device comes from the family store, not from the server. A child missing from the
        // store, or one without a device, gives NoDevice and skips the location call.
        val deviceId = container.family.child(childId)?.device?.deviceId
        // This starts first so the geofence request overlaps the location request. coroutineScope
        // keeps load from returning before it finishes.
        val fences = async { apiCall { container.api.geofences(childId) } }
        val latest = if (deviceId == null) {
            LatestState.NoDevice
        } else {
            // A success with a null body and a failure with code NOT_FOUND or status 404 both
            // become NotFound. Any other failure becomes Error with its user message.
            when (val r = apiCall { container.api.latestLocation(deviceId) }) {
                is ApiResult.Success -> r.value?.let { LatestState.Loaded(it) } ?: LatestState.NotFound
                is ApiResult.Failure ->
                    if (r.error.code == "NOT_FOUND" || r.error.httpStatus == 404) LatestState.NotFound
                    else LatestState.Error(r.error.userMessage())
            }
        }
        // getOrNull turns a failed geofence fetch into null, and the update below then keeps the
        // list already shown.
        val geofences = fences.await().getOrNull()
        // An answer for a child that is no longer selected is dropped.
        _state.update {
            if (it.selectedChildId != childId) it
            else it.copy(latest = latest, geofences = geofences ?: it.geofences)
        }
    }

    /** 새 위치 요청 — 끝(성공·실패·폴링 한도)까지 추적한 뒤 위치와 안전구역을 다시 읽는다. */
    fun requestLocation() {
        // This returns silently when no child is selected, the child has no known device, or a
        // command is already in progress for that device.
        val childId = _state.value.selectedChildId ?: return
        val deviceId = container.family.child(childId)?.device?.deviceId ?: return
        if (container.commands.isBusy(deviceId)) return
        // The lambda captures childId, so the reload targets the child that was asked about. load
        // drops the answer if another child is selected by then.
        container.commands.send(deviceId, CommandRequest.refreshLocation()) {
            viewModelScope.launch { load(childId) }
        }
    }

    /** 지도 가운데에 안전구역 추가. [onAdded] runs only after the server created it. */
    fun addGeofence(label: String, radiusM: Int, latitude: Double, longitude: Double, onAdded: () -> Unit) {
        val childId = _state.value.selectedChildId ?: return
        // The saving guard is shared with deleteGeofence: a second edit during a save is dropped
        // with no message.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val r = apiCall {
                // The label is trimmed before it is sent. The success message then uses the label
                // the server returned.
                container.api.createGeofence(GeofenceCreateRequest(childId, label.trim(), latitude, longitude, radiusM))
            }
            _state.update {
                when (r) {
                    is ApiResult.Success -> it.copy(
                        saving = false,
                        geofences = if (it.selectedChildId == childId) it.geofences + r.value else it.geofences,
                        message = "'${r.value.label}' 안전구역을 추가했어요",
                    )
                    is ApiResult.Failure -> it.copy(saving = false, message = r.error.userMessage())
                }
            }
            // This runs after the state update, so when onAdded fires the saving flag is already
            // cleared.
            if (r is ApiResult.Success) onAdded()
        }
    }

    fun deleteGeofence(geofence: Geofence) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            // The deleted fence is removed from the list by id. If another child is selected by
            // then, the filter leaves that child's list unchanged.
            val r = apiCall { container.api.deleteGeofence(geofence.id) }
            _state.update {
                when (r) {
                    is ApiResult.Success -> it.copy(
                        saving = false,
                        geofences = it.geofences.filter { g -> g.id != geofence.id },
                        message = "'${geofence.label}' 안전구역을 지웠어요",
                    )
                    is ApiResult.Failure -> it.copy(saving = false, message = r.error.userMessage())
                }
            }
        }
    }

    fun consumeMessage() {
        // Only message is reset; the rest of the state is untouched.
        _state.update { it.copy(message = null) }
    }

    /** Cancellation is rethrown; any other failure becomes an [ApiResult.Failure]. */
    private inline fun <T> apiCall(block: () -> T): ApiResult<T> = try {
        ApiResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // toApiError handles HTTP errors, IOExceptions and decoding errors alike, as ApiErrorTest
        // shows.
        ApiResult.Failure(e.toApiError())
    }
}
