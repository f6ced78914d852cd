/*
 * Caches the parent's family snapshot (child list, whether a child load has ever succeeded, and
 * the user's own info), each exposed as a read-only StateFlow. Only the two refresh methods call
 * the network, asking the api provider for a client on each call. On success they overwrite the
 * cached value. On failure they leave the cache as it was and return the error. child() reads the
 * current list without suspending, and clear() resets all three values.
 */
package app.hoho.parent.data

import app.hoho.core.api.ApiError
import app.hoho.core.api.ApiResult
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.HohoApi
import app.hoho.core.api.MeResponse
import app.hoho.core.api.toApiError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 부모 가족 스냅샷 저장소.
 *
 * 아이 목록·로드 여부·내 정보를 StateFlow 로 노출하고, 네트워크는 refresh 호출로만 일어난다.
 */
class FamilyRepository(private val api: () -> HohoApi) {
    private val _children = MutableStateFlow<List<ChildSummary>>(emptyList())
    val children: StateFlow<List<ChildSummary>> = _children.asStateFlow()

    /** 한 번이라도 아이 목록 로드가 성공했는지. */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _me = MutableStateFlow<MeResponse?>(null)
    val me: StateFlow<MeResponse?> = _me.asStateFlow()

    /**
     * Loaded only ever becomes true here, so a failed refresh after an earlier success keeps the
     * old list and leaves loaded true.
     */
    suspend fun refreshChildren(): ApiResult<List<ChildSummary>> {
        // 취소는 그대로 전파하고, 나머지 실패는 ApiResult.Failure 로 감싼다.
        val result: ApiResult<List<ChildSummary>> = try {
            ApiResult.Success(api().children())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.Failure(e.toApiError())
        }
        if (result is ApiResult.Success) {
            _children.value = result.value
            _loaded.value = true
        }
        return result
    }

    suspend fun refreshMe(): ApiResult<MeResponse> {
        val result: ApiResult<MeResponse> = try {
            ApiResult.Success(api().me())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.Failure(e.toApiError())
        }
        if (result is ApiResult.Success) _me.value = result.value
        return result
    }

    /** 캐시된 스냅샷으로 아이 조회. */
    fun child(childId: String): ChildSummary? = _children.value.firstOrNull { it.childId == childId }

    /** 캐시된 아이 목록·로드 여부·내 정보를 비운다. */
    fun clear() {
        _children.value = emptyList()
        _loaded.value = false
        _me.value = null
    }
}

/**
 * 실패를 부모에게 보여줄 짧은 한국어 문구로 매핑.
 */
fun ApiError.userMessage(): String = when {
    isNetwork -> "서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요"
    code == "RATE_LIMITED" -> "요청이 너무 많아요. 잠시 후 다시 시도해 주세요"
    isUnauthorized -> "다시 로그인해 주세요"
    code == "PARSE_ERROR" -> "서버 응답을 읽지 못했어요"
    // The server's own message is used only when no earlier branch matches, so a network error
    // shows the connection text even if its message is non-blank.
    message.isNotBlank() -> message
    else -> "문제가 생겼어요. 잠시 후 다시 시도해 주세요"
}
