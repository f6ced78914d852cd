/*
 * Backs the login, registration and server-address screens with a single AuthUiState held in a
 * StateFlow. UI edits go through update, which also clears any error or info. login and register
 * check a snapshot of the state, then hand a suspend API call to authenticate. authenticate sets
 * loading, turns failures into messages, and on success saves the tokens, clears family, wipes the
 * password and runs onDone. The server-address methods write through sessionStore, while init
 * fills serverUrl from the stored value in the background.
 */
package app.hoho.parent.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.hoho.core.api.ApiResult
import app.hoho.core.api.LoginRequest
import app.hoho.core.api.RegisterRequest
import app.hoho.core.api.RegisterWithInviteRequest
import app.hoho.core.api.TokenPair
import app.hoho.core.api.toApiError
import app.hoho.parent.AppContainer
import app.hoho.parent.BuildConfig
import app.hoho.parent.data.userMessage
import app.hoho.parent.logic.isValidServerUrl
import app.hoho.parent.logic.validateRegister
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AuthViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    init {
        // 저장된 서버 주소를 설정값으로 보여준다. 저장값이 없으면 필드를 기본값으로 채워 둬
        // "주소가 비어 있는" 상태를 만들지 않는다.
        viewModelScope.launch {
            val saved = container.sessionStore.current().baseUrl
            // A null stored baseUrl shows BuildConfig.DEFAULT_BASE_URL, so the settings field
            // never starts empty.
            _state.update { it.copy(serverUrl = saved ?: BuildConfig.DEFAULT_BASE_URL) }
        }
    }

    /** 화면 변경 축 상태(인라인 오류, 위아래창 안내)를 입력 변경 시 지운다. */
    fun update(transform: (AuthUiState) -> AuthUiState) =
        _state.update { transform(it).copy(error = null, info = null) }

    /** 로그인. 성공하면 세션 저장까지 하고 [onDone]으로 루트 라우팅에 맡긴다. */
    fun login(onDone: () -> Unit) {
        val snapshot = _state.value
        // authenticate sets loading synchronously before launching, so a second tap while a
        // request is in flight returns here instead of sending a duplicate call.
        if (snapshot.loading) return
        if (snapshot.email.isBlank() || snapshot.password.isBlank()) {
            _state.update { it.copy(error = "이메일과 비밀번호를 입력해 주세요") }
            return
        }
        authenticate(onDone) {
            // The email is trimmed but the password is sent exactly as typed.
            container.api.login(LoginRequest(snapshot.email.trim(), snapshot.password))
        }
    }

    /** 회원가입. 초대 코드가 있으면 초대 전용 엔드포인트, 없으면 일반 회원가입이다. */
    fun register(onDone: () -> Unit) {
        val snapshot = _state.value
        if (snapshot.loading) return
        // The invite code is normalized, so " ab12 " becomes "AB12". With withInvite false, code
        // is null, which tells validateRegister and the branch below to use plain registration.
        val code = if (snapshot.withInvite) snapshot.inviteCode.trim().uppercase() else null
        validateRegister(
            email = snapshot.email.trim(),
            password = snapshot.password,
            displayName = snapshot.displayName,
            familyName = snapshot.familyName,
            inviteCode = code,
        )?.let { issue ->
            _state.update { it.copy(error = issue) }
            // A non-null result from validateRegister is the message shown inline, and no request
            // is sent.
            return
        }
        authenticate(onDone) {
            if (code != null) {
                container.api.registerWithInvite(
                    RegisterWithInviteRequest(
                        email = snapshot.email.trim(),
                        password = snapshot.password,
                        displayName = snapshot.displayName.trim(),
                        code = code,
                    ),
                )
            } else {
                // Only this plain endpoint receives familyName; the invite request has no such
                // field.
                container.api.register(
                    RegisterRequest(
                        email = snapshot.email.trim(),
                        password = snapshot.password,
                        displayName = snapshot.displayName.trim(),
                        familyName = snapshot.familyName.trim(),
                    ),
                )
            }
        }
    }

    /** 로그인과 회원가입이 공유하는 토큰 교환 → 세션 저장 → 완료 콜백 파이프라인. */
    private fun authenticate(onDone: () -> Unit, call: suspend () -> TokenPair) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // 취소는 그대로 전파하고, 그 밖의 예외는 API 오류로 감싼다.
            val result: ApiResult<TokenPair> = try {
                ApiResult.Success(call())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that clearing the ViewModel cancels quietly instead
                // of being shown as a failed login.
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            when (result) {
                is ApiResult.Failure -> {
                    val error = result.error
                    // The branches are checked in order, so a 401 always shows the credentials
                    // message whatever its code. For example, 401 with code CONFLICT reads as a
                    // wrong password.
                    val message = when {
                        error.httpStatus == 401 -> "이메일 또는 비밀번호가 맞지 않아요"
                        error.code == "CONFLICT" -> "이미 가입된 이메일이에요"
                        error.code == "CODE_INVALID" -> "초대 코드가 올바르지 않아요"
                        error.code == "CODE_EXPIRED" -> "초대 코드가 만료됐거나 이미 사용됐어요"
                        error.code == "VALIDATION_ERROR" ->
                            "입력값을 확인해 주세요 (${error.message})"
                        else -> error.userMessage()
                    }
                    // On failure the password stays in the state so the user can retry without
                    // retyping it.
                    _state.update { it.copy(loading = false, error = message) }
                }
                is ApiResult.Success -> {
                    // Tokens are stored and family is cleared before onDone, so routing runs only
                    // after both steps finish.
                    container.sessionStore.saveParentTokens(result.value)
                    // 새 세션 — 이전 계정의 가족/아이 컨텍스트를 폐기한다.
                    container.family.clear()
                    _state.update { it.copy(loading = false, password = "") }
                    onDone()
                }
            }
        }
    }

    /** 설정창 확인 — 주소를 검증해 저장한다. */
    fun saveServerUrl() {
        // The trimmed text is validated and saved, but the field itself keeps whatever the user
        // typed.
        val candidate = _state.value.serverUrl.trim()
        if (!isValidServerUrl(candidate)) {
            _state.update { it.copy(error = "http:// 또는 https://로 시작하는 주소를 입력해 주세요") }
            return
        }
        viewModelScope.launch {
            container.sessionStore.setBaseUrl(candidate)
            _state.update { it.copy(info = "서버 주소를 저장했어요") }
        }
    }

    /** 설정창 리셋 — 기본 주소로 되돌린다. */
    fun resetServerUrl() {
        viewModelScope.launch {
            // Null is the same absent value that init maps to BuildConfig.DEFAULT_BASE_URL, so the
            // field is set to that default to match.
            container.sessionStore.setBaseUrl(null)
            _state.update {
                it.copy(serverUrl = BuildConfig.DEFAULT_BASE_URL, info = "기본 서버 주소로 되돌렸어요")
            }
        }
    }
}
