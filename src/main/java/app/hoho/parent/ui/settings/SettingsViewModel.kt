/*
 * Backs the settings screen by exposing the family's children and guardian flows from the
 * container alongside one SettingsState flow that holds the server URL field, a busy flag, pending
 * invites and a one-shot message. Startup fills the URL field from the stored session, then loads
 * guardian info and the children list. Every API action goes through run, which permits one call
 * at a time through the busy flag and turns failures into a message. A message stays in state
 * until consumeMessage clears it. Saving a server URL writes it to the session store and then logs
 * out.
 */
package app.hoho.parent.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.ChildInvitationRequest
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.MeResponse
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.BuildConfig
import app.hoho.parent.data.userMessage
import app.hoho.parent.logic.isValidServerUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(private val container: AppContainer) : ViewModel() {

    val children: StateFlow<List<ChildSummary>> = container.family.children

    /** 보호자 본인 정보. */
    val me: StateFlow<MeResponse?> = container.family.me

    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // 영속 session 의 baseUrl 을 읽어 host 입력 필드 초기값
            // 으로 사용. 없으면 기본 주소.
            _state.update { prev ->
                prev.copy(serverUrl = container.sessionStore.current().baseUrl ?: BuildConfig.DEFAULT_BASE_URL)
            }
            // Runs after the URL field is filled because both steps share one coroutine; guardian
            // info is fetched only when none is cached, while children are always refreshed.
            if (container.family.me.value == null) container.family.refreshMe()
            container.family.refreshChildren()
        }
    }

    /** 자녀 초대를 만든다. */
    fun createChildInvite(childName: String) {
        // A blank name is rejected before any network call, and a valid name is trimmed before it
        // is sent.
        if (childName.isBlank()) {
            _state.update { it.copy(message = "자녀 이름을 입력해 주세요") }
            return
        }
        run(call = { container.api.createChildInvitation(ChildInvitationRequest(childName.trim())) }) { inv ->
            _state.update { it.copy(childInvite = inv) }
        }
    }

    fun clearChildInvite() {
        _state.update { it.copy(childInvite = null) }
        // 자녀 목록 갱신.
        viewModelScope.launch { container.family.refreshChildren() }
    }

    fun createGuardianInvite() {
        run(call = { container.api.createGuardianInvitation() }) { inv ->
            _state.update { it.copy(guardianInvite = inv) }
        }
    }

    fun clearGuardianInvite() = _state.update { it.copy(guardianInvite = null) }

    /** 자녀 기기의 위치 히스토리 비우기. */
    fun deleteLocations(deviceId: String, childName: String) {
        run(call = { container.api.deleteLocations(deviceId) }) {
            _state.update { it.copy(message = "${childName}의 위치 기록을 모두 지웠어요") }
        }
    }

    /** 기기 연결 해제. */
    fun unlink(deviceId: String, childName: String) {
        run(call = { container.api.deleteDevice(deviceId) }) {
            // Pending commands for the device are cleared only after the server confirms deletion,
            // so a failed unlink leaves them in place.
            container.commands.clear(deviceId)
            _state.update { it.copy(message = "${childName}의 기기 연결을 해제했어요") }
            // onSuccess is not a suspend function, so the refresh needs its own coroutine.
            viewModelScope.launch { container.family.refreshChildren() }
        }
    }

    /** host 입력 필드 — 즉시 반영. */
    fun setServerUrl(url: String) {
        _state.update { it.copy(serverUrl = url) }
    }

    /**
     * 서버 주소 저장. 세션에 기록한 뒤 로그아웃해 로그인으로 되돌린다.
     * 형식 검증 통과한 http(s) URL 만 받아들인다.
     */
    fun saveServerUrl() {
        val url = _state.value.serverUrl.trim()
        if (!isValidServerUrl(url)) {
            _state.update { it.copy(message = "http:// 또는 https://로 시작하는 주소를 입력해 주세요") }
            return
        }
        // This path skips run and its busy guard, and the URL is stored before logout so the next
        // login uses it.
        viewModelScope.launch {
            container.sessionStore.setBaseUrl(url)
            _state.update { it.copy(message = "서버 주소를 바꿨어요. 다시 로그인해 주세요") }
            container.logout()
        }
    }

    fun logout() = container.logout()

    fun consumeMessage() = _state.update { it.copy(message = null) }

    /**
     * 공통 호출 헬퍼 — busy 토글 + 성공/실패 분기. 실패 시 메시지가
     * [SettingsState.message] 로 들어간다.
     */
    private fun <T> run(call: suspend () -> T, onSuccess: (T) -> Unit) {
        // A second action started while one is in flight is silently dropped, because all API
        // actions share this one flag.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val r: ApiResult<T> = try {
                ApiResult.Success(call())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            when (r) {
                is ApiResult.Success -> {
                    // Busy is cleared before onSuccess runs, so a callback may start another run.
                    _state.update { it.copy(busy = false) }
                    onSuccess(r.value)
                }
                is ApiResult.Failure ->
                    _state.update { it.copy(busy = false, message = r.error.userMessage()) }
            }
        }
    }
}
