/*
 * Loads and edits the detail screen for one child's device. The child is looked up by id in the
 * family's shared children list, and that child's device id drives four parallel fetches (usage,
 * apps, policy and recent commands), which are merged into one ChildDetailState. Policy edits are
 * kept as a draft plus schedule cards flagged dirty until save sends them with the loaded policy's
 * version; a version conflict reloads the server policy. Each network call turns failures into
 * ApiResult.Failure and rethrows cancellation.
 */
package app.hoho.parent.ui.child

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.PolicyUpdateRequest
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.data.userMessage
import app.hoho.parent.logic.ScheduleCard
import app.hoho.parent.logic.scheduleCardError
import app.hoho.parent.logic.scheduleCardsFrom
import app.hoho.parent.logic.withScheduleCards
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChildDetailViewModel(
    private val container: AppContainer,
    private val childId: String,
) : ViewModel() {
    /**
     * Starts eagerly with the synchronous lookup container.family.child(childId), so child.value
     * and deviceId are usable as soon as init calls load. After that it follows each emission of
     * the children list and becomes null if the child is no longer in it.
     */
    val child: StateFlow<ChildSummary?> = container.family.children
        .map { children -> children.firstOrNull { it.childId == childId } }
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            container.family.child(childId),
        )

    /**
     * All writes go through update, so each launched coroutine merges its changes into the latest
     * state instead of a stale copy.
     */
    private val _state = MutableStateFlow(ChildDetailState())
    val state: StateFlow<ChildDetailState> = _state.asStateFlow()

    /**
     * This is read again on every access, so it is null while the child is unknown or has no
     * device. Load, refreshCommands and save all stop early on null.
     */
    private val deviceId: String? get() = child.value?.device?.deviceId

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // An unknown child triggers one refresh of the family list before the device id is
            // read.
            if (child.value == null) container.family.refreshChildren()
            val id = deviceId
            // When there is no device, loading ends. An error is set only if the child itself is
            // missing, so a known child without a device shows neither an error nor any detail
            // data.
            if (id == null) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = if (child.value == null) "자녀 정보를 불러오지 못했어요" else null,
                    )
                }
                return@launch
            }
            // Each fetch catches its own failure, so one failing request does not cancel the
            // others. Cancellation is rethrown so the scope can still stop them.
            val usage = async {
                try {
                    ApiResult.Success(container.api.getUsage(id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            val apps = async {
                try {
                    ApiResult.Success(container.api.getApps(id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            val policy = async {
                try {
                    ApiResult.Success(container.api.getPolicy(id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            val commands = async {
                try {
                    ApiResult.Success(container.api.recentCommands(id, 20))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
            }
            // All four are awaited before a single update, so the screen changes once with every
            // result.
            val usageResult = usage.await()
            val appsResult = apps.await()
            val policyResult = policy.await()
            val commandsResult = commands.await()
            _state.update { current ->
                val policyValue = policyResult.getOrNull()
                // Unsaved edits are kept instead of being overwritten by the server policy
                val keepDraft = current.dirty && current.policy != null
                // A section that succeeds replaces its old value; one that fails keeps its
                // previous data and sets its own error. For example, if usage fails while apps
                // succeeds, usage keeps the old numbers with usageError set, and appsError is
                // cleared to null. A failed commands fetch only keeps the old list, and a policy
                // failure goes to the general error field.
                current.copy(
                    loading = false,
                    error = (policyResult as? ApiResult.Failure)?.error?.userMessage(),
                    usage = usageResult.getOrNull() ?: current.usage,
                    usageError = (usageResult as? ApiResult.Failure)?.error?.userMessage(),
                    apps = appsResult.getOrNull() ?: current.apps,
                    appsError = (appsResult as? ApiResult.Failure)?.error?.userMessage(),
                    commands = commandsResult.getOrNull() ?: current.commands,
                    policy = if (keepDraft) current.policy else policyValue ?: current.policy,
                    draft = if (keepDraft) current.draft else policyValue?.payload ?: current.draft,
                    scheduleCards = if (keepDraft || policyValue == null) {
                        // Schedule cards are rebuilt only when a fresh policy arrived, no unsaved
                        // draft is held, and its payload is non-null.
                        current.scheduleCards
                    } else {
                        policyValue.payload?.let(::scheduleCardsFrom) ?: current.scheduleCards
                    },
                )
            }
        }
    }

    fun refreshCommands() {
        // This fetches the latest 20 commands. A failed fetch leaves the old list without any
        // message, and the children refresh runs either way.
        val id = deviceId ?: return
        viewModelScope.launch {
            val result = try {
                ApiResult.Success(container.api.recentCommands(id, 20))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            result.getOrNull()?.let { commands -> _state.update { it.copy(commands = commands) } }
            container.family.refreshChildren()
        }
    }

    fun editPolicy(transform: (PolicyPayload) -> PolicyPayload) {
        _state.update { current ->
            val draft = current.draft ?: return@update current
            current.copy(draft = transform(draft), dirty = true)
        }
    }

    fun editSchedule(transform: (List<ScheduleCard>) -> List<ScheduleCard>) {
        // Unlike editPolicy, this works even when no policy has been loaded.
        _state.update { current ->
            current.copy(scheduleCards = transform(current.scheduleCards), dirty = true)
        }
    }

    fun discard() {
        // Restores the draft and the cards from the last server policy. With no policy loaded, the
        // draft becomes null and the cards become empty.
        _state.update { current ->
            current.copy(
                draft = current.policy?.payload,
                scheduleCards = current.policy?.payload?.let(::scheduleCardsFrom) ?: emptyList(),
                dirty = false,
            )
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun save() {
        // One snapshot is read, and its draft and cards are what get sent. The guards return
        // silently if there is no device, policy or draft, or if a save is already in flight.
        val current = _state.value
        val id = deviceId ?: return
        val policy = current.policy ?: return
        val draft = current.draft ?: return
        if (current.saving) return
        // The first invalid card's message is shown and nothing is sent.
        current.scheduleCards.firstNotNullOfOrNull(::scheduleCardError)?.let { cardError ->
            _state.update { it.copy(message = cardError) }
            return
        }
        // The cards are merged into the draft payload. The loaded policy's version is sent with it
        // so the server can detect a concurrent change.
        val payload = draft.withScheduleCards(current.scheduleCards)
        // Saving is set before the launch, so a second tap hits the saving guard above.
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            val result = try {
                ApiResult.Success(container.api.putPolicy(id, PolicyUpdateRequest(policy.version, payload)))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            when (result) {
                is ApiResult.Success -> {
                    val saved = result.value
                    // The server's response becomes both policy and draft, so whatever the server
                    // returned replaces the local edits.
                    _state.update {
                        it.copy(
                            policy = saved,
                            draft = saved.payload,
                            scheduleCards = scheduleCardsFrom(saved.payload),
                            dirty = false,
                            saving = false,
                            message = "저장했어요. 기기에 적용되면 '적용됨'으로 바뀌어요",
                        )
                    }
                    container.family.refreshChildren()
                }
                is ApiResult.Failure -> {
                    // On conflict the latest policy replaces local edits. If that refetch fails,
                    // the edits and dirty flag stay so nothing is lost, and the message says why.
                    val conflict = result.error.code == "VERSION_CONFLICT"
                    if (conflict) {
                        val latestResult = try {
                            ApiResult.Success(container.api.getPolicy(id))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            ApiResult.Failure(e.toApiError())
                        }
                        val latest = latestResult.getOrNull()
                        // Dirty stays true only when the refetch failed and edits were pending.
                        // After a successful refetch it is false, and the message adds either the
                        // refetch error or a note that the latest content was loaded.
                        _state.update {
                            it.copy(
                                policy = latest ?: it.policy,
                                draft = latest?.payload ?: it.draft,
                                scheduleCards = latest?.payload?.let(::scheduleCardsFrom) ?: it.scheduleCards,
                                dirty = latest == null && it.dirty,
                                saving = false,
                                message = "다른 보호자가 먼저 바꿨어요. " +
                                    ((latestResult as? ApiResult.Failure)?.error?.userMessage() ?: "최신 내용으로 불러왔어요"),
                            )
                        }
                        container.family.refreshChildren()
                    } else {
                        // Other failures keep the draft and the dirty flag, clear saving and show
                        // the error message.
                        _state.update { it.copy(saving = false, message = result.error.userMessage()) }
                    }
                }
            }
        }
    }
}
