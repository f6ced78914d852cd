package app.hoho.core.util

/**
 * 앱 전역 세션 상태.
 *
 * - [accessToken]/[refreshToken]이 둘 다 있으면 부모 로그인됨.
 * - [deviceToken] / [deviceId]가 둘 다 있으면 디바이스 등록됨.
 * - [accessTokenExpiresAtMillis]는 `expires_in`(초)으로부터 환산한 절대 만료 시각(Unix ms).
 */
data class Session(
    val baseUrl: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val accessTokenExpiresAtMillis: Long? = null,
    val deviceToken: String? = null,
    val deviceId: String? = null,
    val childId: String? = null,
    val childName: String? = null,
    val familyTimezone: String? = null,
) {
    /**
     * An empty string counts as missing, so both tokens must be non-empty.
     */
    val isParentLoggedIn: Boolean get() = !accessToken.isNullOrEmpty() && !refreshToken.isNullOrEmpty()
    /**
     * Same rule: a blank deviceToken or deviceId means not enrolled.
     */
    val isDeviceEnrolled: Boolean get() = !deviceToken.isNullOrEmpty() && !deviceId.isNullOrEmpty()
}
