package app.hoho.core.util

import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")

/**
 * 초 → "2시간 30분" / "45분" / "1시간". 0이면 "0분".
 * roundUp: 1분 미만도 올림해 "1분"으로 표시 (기본은 내림).
 */
fun formatDurationKo(seconds: Long, roundUp: Boolean = false): String {
    val s = seconds.coerceAtLeast(0)
    // Rounding up adds 59 before dividing, e.g. 61s gives 2분 and 1s gives 1분, where rounding down
    // gives 1분 and 0분.
    val totalMinutes = if (roundUp) (s + 59) / 60 else s / 60
    return formatMinutesKo(totalMinutes)
}

/**
 * 분 → "1시간 20분". 0이면 "0분".
 */
fun formatMinutesKo(minutes: Long): String {
    val m = minutes.coerceAtLeast(0)
    val h = m / 60
    val rem = m % 60
    return when {
        h == 0L -> "${rem}분"
        rem == 0L -> "${h}시간"
        else -> "${h}시간 ${rem}분"
    }
}

fun formatMinutesKo(minutes: Int): String = formatMinutesKo(minutes.toLong())

/** 상대시간: "방금" / "12분 전" / "3시간 전" / "2일 전". 자정 기준으로 어제 = "어제", 그 이전은 "N일 전", 7일 이상은 "M월 D일". */
fun formatRelativeKo(then: Instant, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
    val secs = Duration.between(then, now).seconds
    // A future `then` gives negative seconds, which also falls here as "방금".
    if (secs < 60) return "방금"
    if (secs < 3600) return "${secs / 60}분 전"
    if (secs < 86400) return "${secs / 3600}시간 전"
    val thenDate = then.atZone(zone).toLocalDate()
    val nowDate = now.atZone(zone).toLocalDate()
    // This counts calendar days in `zone`, not 24-hour blocks: 23:00 to 23:30 the next day is 1
    // day.
    val days = ChronoUnit.DAYS.between(thenDate, nowDate)
    return when {
        // This also covers 0: at a DST change, 24 hours can end on the same local date.
        days <= 1 -> "어제"
        days < 7 -> "${days}일 전"
        else -> "${thenDate.monthValue}월 ${thenDate.dayOfMonth}일"
    }
}

fun formatRelativeKo(isoUtc: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String? =
    parseInstantOrNull(isoUtc)?.let { formatRelativeKo(it, now, zone) }

/** 경과 초(age) → 상대시간. */
fun formatAgeKo(ageSeconds: Long): String {
    val now = Instant.now()
    // A negative age is clamped to 0, so it shows "방금".
    return formatRelativeKo(now.minusSeconds(ageSeconds.coerceAtLeast(0)), now)
}

/** 로컬 시각 "HH:mm". */
fun formatClock(instant: Instant, zone: ZoneId = ZoneId.systemDefault()): String =
    HH_MM.format(instant.atZone(zone))

/** ISO-8601 UTC 문자열 파싱. 파싱 실패/null → null (조용히 폴백). */
fun parseInstantOrNull(isoUtc: String?): Instant? =
    isoUtc?.let {
        try {
            Instant.parse(it)
        } catch (e: DateTimeException) {
            null
        }
    }
