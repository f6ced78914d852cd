package app.hoho.parent.logic

import app.hoho.core.api.DayTotal
import app.hoho.core.api.ExtensionRequest
import app.hoho.core.ui.DayBar
import app.hoho.core.util.formatDurationKo
import java.time.DayOfWeek
import java.time.LocalDate
import kotlin.math.abs

private val DOW_KO = mapOf(
    DayOfWeek.MONDAY to "월", DayOfWeek.TUESDAY to "화", DayOfWeek.WEDNESDAY to "수",
    DayOfWeek.THURSDAY to "목", DayOfWeek.FRIDAY to "금", DayOfWeek.SATURDAY to "토",
    DayOfWeek.SUNDAY to "일",
)

/** 대시보드 비교 문구 — 오늘 vs 어제 1분 미만 차이면 "비슷해요" */
fun usageComparisonText(todaySeconds: Long, yesterdaySeconds: Long?): String? {
    if (yesterdaySeconds == null) return null
    val diff = todaySeconds - yesterdaySeconds
    return when {
        // The under-a-minute band is symmetric: 59 s either way reads as similar, 60 s does not.
        abs(diff) < 60L -> "어제와 비슷해요"
        diff < 0L -> "어제보다 ${formatDurationKo(-diff)} 적어요"
        else -> "어제보다 ${formatDurationKo(diff)} 많아요"
    }
}

/** 요일 막대 데이터 — [today] 항목은 "오늘" 라벨, 나머지는 한국어 요일(날짜 파싱 실패 시 날짜 끝 두 글자) */
fun weekBars(week: List<DayTotal>, today: String): List<DayBar> =
    week.map { d ->
        val label = when {
            d.localDate == today -> "오늘"
            else -> runCatching {
                // Every day of the week is mapped, so only a date parse failure falls back to the
                // last two characters.
                DOW_KO.getValue(LocalDate.parse(d.localDate).dayOfWeek)
            }.getOrDefault(d.localDate.takeLast(2))
        }
        DayBar(label, d.totalSeconds, d.localDate == today)
    }

/** 연장 요청 카드 제목 — "자녀 이름 · 앱 이름" / 앱 없는 글로벌 요청은 "전체 시간" */
fun requestTitle(r: ExtensionRequest): String =
    "${r.childName} · ${r.appDisplayName ?: r.appPackage ?: "전체 시간"}"

/**
 * 연장 요청 카드 결정 라벨. 승인된 요청은 정책 버전 적용 상태("적용 대기"/"적용됨")를 덧붙인다.
 * [appliedVersion]은 해당 자녀의 최신 동기화 버전(null=아직 동기화 없음).
 */
fun requestDecisionLabel(r: ExtensionRequest, appliedVersion: Long?): String {
    if (r.status == "denied") return "거절함"
    val base = when {
        r.decision == "unlock_today" -> "오늘만 모두 해제"
        r.grantedMinutes != null -> "${r.grantedMinutes}분 승인"
        else -> "승인함"
    }
    val pv = r.policyVersion ?: return base
    // Approval counts as applied once the child's synced version reaches the request's version.
    // With pv 5, an applied version of 4 or null shows "적용 대기".
    return base + if (appliedVersion != null && appliedVersion >= pv) " · 적용됨" else " · 적용 대기"
}

/** 남은 초를 카운트다운 "mm:ss" 로 표시, 0 이하면 "만료됨" */
fun formatCountdown(secondsLeft: Long): String {
    if (secondsLeft <= 0L) return "만료됨"
    // Minutes are not capped: 125 gives "02:05", 6000 gives "100:00".
    val m = secondsLeft / 60
    val s = secondsLeft % 60
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}

/** 회원가입 폼 검증. 반환값 = 첫 오류 메시지(통과면 null). 신규 가정은 가족 이름, 합류는 초대 코드 필요. */
fun validateRegister(
    email: String,
    password: String,
    displayName: String,
    familyName: String?,
    inviteCode: String?,
): String? = when {
    !email.contains('@') || email.length < 3 -> "이메일 주소를 확인해 주세요"
    password.length < 8 -> "비밀번호는 8자 이상이어야 해요"
    displayName.isBlank() -> "보호자 이름을 입력해 주세요"
    inviteCode == null && familyName.isNullOrBlank() -> "가족 이름을 입력해 주세요"
    inviteCode != null && inviteCode.trim().length != 8 -> "초대 코드 8자리를 입력해 주세요"
    else -> null
}

/** 서버 주소 검증 — http(s)://로 시작하고 전체 길이 9자 초과, 공백 금지. */
fun isValidServerUrl(url: String): Boolean {
    val u = url.trim()
    return (u.startsWith("http://") || u.startsWith("https://")) && u.length > 9 && ' ' !in u
}
