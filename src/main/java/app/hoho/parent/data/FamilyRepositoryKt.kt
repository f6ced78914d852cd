@file:JvmName("FamilyRepositoryKt")

package app.hoho.parent.data

import app.hoho.core.api.ApiError

/**
 * 실패를 부모에게 보여줄 짧은 한국어 문구로 매핑.
 */
fun ApiError.userMessage(): String = when {
    // The first matching branch wins, so network and rate-limit texts take precedence over any
    // server message.
    isNetwork -> "서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요"
    code == "RATE_LIMITED" -> "요청이 너무 많아요. 잠시 후 다시 시도해 주세요"
    isUnauthorized -> "다시 로그인해 주세요"
    code == "PARSE_ERROR" -> "서버 응답을 읽지 못했어요"
    message.isNotBlank() -> message
    else -> "문제가 생겼어요. 잠시 후 다시 시도해 주세요"
}
