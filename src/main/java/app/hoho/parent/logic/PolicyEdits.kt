package app.hoho.parent.logic

import app.hoho.core.api.AppLimit
import app.hoho.core.api.CategoryLimit
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.ScheduleEntry

/** Pure edit operations over [PolicyPayload]. */
const val BUDGET_MIN_MINUTES = 30
const val BUDGET_MAX_MINUTES = 360
const val BUDGET_STEP_MINUTES = 10

/** Set the daily screen budget: null = unlimited, else minutes clamped to the allowed range. */
fun PolicyPayload.withDailyBudget(minutes: Int?): PolicyPayload =
    copy(
        dailyBudgetMinutes = minutes?.let {
            // Clamp first, then snap to the nearest 10-minute step, rounding halves up: 34 becomes
            // 30, 35 becomes 40 and 356 becomes 360. The second coerceIn keeps the snapped value
            // within 30..360.
            val clamped = it.coerceIn(BUDGET_MIN_MINUTES, BUDGET_MAX_MINUTES)
            // Snap to the nearest 10-minute step.
            ((clamped + BUDGET_STEP_MINUTES / 2) / BUDGET_STEP_MINUTES * BUDGET_STEP_MINUTES)
                .coerceIn(BUDGET_MIN_MINUTES, BUDGET_MAX_MINUTES)
        },
    )

/** Assign [packageName] to a category. */
fun PolicyPayload.withAppCategory(packageName: String, category: String): PolicyPayload =
    copy(appCategories = appCategories + (packageName to category))

/** Block/unblock an app. */
fun PolicyPayload.withBlocked(packageName: String, blocked: Boolean): PolicyPayload =
    copy(blockedApps = blockedApps.toggled(packageName, blocked))

/** Mark/unmark an exempt app. */
fun PolicyPayload.withExempt(packageName: String, exempt: Boolean): PolicyPayload =
    copy(exemptApps = exemptApps.toggled(packageName, exempt))

/** Set or clear a per-app daily budget (minutes of usage). */
fun PolicyPayload.withAppLimit(packageName: String, minutes: Int?): PolicyPayload {
    // Drop every existing limit for this package first, so this call leaves at most one entry for
    // it. Null, zero or negative minutes just clear the limit.
    val rest = appLimits.filterNot { it.packageName == packageName }
    return copy(appLimits = if (minutes != null && minutes > 0) rest + AppLimit(packageName, minutes) else rest)
}

/** Set or clear a whole-category daily budget (minutes of usage). */
fun PolicyPayload.withCategoryLimit(category: String, minutes: Int?): PolicyPayload {
    val rest = categoryLimits.filterNot { it.category == category }
    return copy(categoryLimits = if (minutes != null && minutes > 0) rest + CategoryLimit(category, minutes) else rest)
}

/** Current per-app daily budget in minutes, or null when none is set. */
fun PolicyPayload.appLimitMinutes(packageName: String): Int? =
    appLimits.filter { it.packageName == packageName }.minOfOrNull { it.minutes }

/** Current category daily budget in minutes, or null when none is set. */
fun PolicyPayload.categoryLimitMinutes(category: String): Int? =
    categoryLimits.filter { it.category == category }.minOfOrNull { it.minutes }

/** The category recorded for [packageName], or [fallback] (default "other") when unset. */
fun PolicyPayload.categoryOf(packageName: String, fallback: String = "other"): String =
    appCategories[packageName] ?: fallback

/** Add or replace (by id) a schedule entry. */
fun PolicyPayload.withScheduleEntry(entry: ScheduleEntry): PolicyPayload {
    // An existing id is replaced in place so the schedule keeps its order. A new id is appended at
    // the end.
    val idx = schedule.indexOfFirst { it.id == entry.id }
    val updated = if (idx >= 0) schedule.toMutableList().also { it[idx] = entry } else schedule + entry
    return copy(schedule = updated)
}

/** Remove a schedule entry by id. */
fun PolicyPayload.withoutScheduleEntry(id: String): PolicyPayload =
    copy(schedule = schedule.filterNot { it.id == id })

/** Flip a day-of-week (ISO 1=Mon..7=Sun) in a schedule entry's days. */
fun ScheduleEntry.toggleDay(day: Int): ScheduleEntry {
    // Throws IllegalArgumentException outside 1..7.
    require(day in 1..7) { "ISO weekday expected: $day" }
    val next = if (day in days) days - day else days + day
    // distinct and sorted keep days free of duplicates and in ascending order.
    return copy(days = next.distinct().sorted())
}

/**
 * Adding never duplicates the item. Removing drops every copy of it.
 */
private fun List<String>.toggled(item: String, present: Boolean): List<String> =
    if (present) (if (item in this) this else this + item) else filterNot { it == item }

// ---------------------------------------------------------------------------
// 시간대 카드 편집 모델. 3개 프리셋 카드는 항상 보이고(꺼져 있으면
// schedule 에서 빠진다), 커스텀 카드는 모드를 직접 고른다.
// ---------------------------------------------------------------------------

/** 프리셋으로 제안하는 3개 정책. */
val SCHEDULE_TEMPLATES: List<ScheduleEntry> = listOf(
    ScheduleEntry("school", "school", listOf(1, 2, 3, 4, 5), "08:00", "16:00"),
    ScheduleEntry("sleep", "sleep", listOf(1, 2, 3, 4, 5, 6, 7), "21:30", "07:00"),
    ScheduleEntry("study", "study", listOf(1, 2, 3, 4, 5), "18:00", "20:00"),
)

/**
 * Ids that mark an entry as a preset. Any other id is treated as a custom card.
 */
private val TEMPLATE_IDS = SCHEDULE_TEMPLATES.map(ScheduleEntry::id).toSet()

/**
 * Indexed by ISO day minus one, so Monday is index 0.
 */
private val DAY_KO = listOf("월", "화", "수", "목", "금", "토", "일")

/**
 * 저장된 스케줄 → 카드 목록. 저장된 프리셋은 저장된 값으로 켜진 채로,
 * 빠진 프리셋은 꺼진 채로, 커스텀은 켜진 채로 만든다.
 */
fun scheduleCardsFrom(payload: PolicyPayload): List<ScheduleCard> {
    // Preset cards always come first and in template order, whatever the stored order is. A stored
    // entry overrides the template values.
    val templates = SCHEDULE_TEMPLATES.map { template ->
        payload.schedule.firstOrNull { it.id == template.id }
            ?.let { ScheduleCard(it, enabled = true) }
            ?: ScheduleCard(template, enabled = false)
    }
    // Custom cards keep their stored order.
    val custom = payload.schedule
        .filterNot { it.id in TEMPLATE_IDS }
        .map { ScheduleCard(it, enabled = true, custom = true) }
    return templates + custom
}

/** 카드 목록 → 저장 페이로드. 꺼진 카드는 schedule 에서 빠진다. */
fun PolicyPayload.withScheduleCards(cards: List<ScheduleCard>): PolicyPayload =
    copy(schedule = cards.filter { it.enabled }.map { it.entry })

/** 카드를 변형(chip 토글 등). */
fun List<ScheduleCard>.updateCard(id: String, transform: (ScheduleCard) -> ScheduleCard): List<ScheduleCard> =
    map { if (it.entry.id == id) transform(it) else it }

/** id 로 카드 제거. */
fun List<ScheduleCard>.removeCard(id: String): List<ScheduleCard> =
    filterNot { it.entry.id == id }

/** 커스텀 카드 추가(평일 07:00~08:00, 기본 essential) — id 는 사용되지 않은 첫 번호. */
fun List<ScheduleCard>.addCustomCard(mode: String = "essential"): List<ScheduleCard> {
    val existing = map { it.entry.id }.toSet()
    var n = 1
    // Takes the lowest free number: with custom-1 and custom-3 present, this gives custom-2.
    while ("custom-$n" in existing) n++
    val entry = ScheduleEntry("custom-$n", mode, listOf(1, 2, 3, 4, 5), "07:00", "08:00")
    return this + ScheduleCard(entry, enabled = true, custom = true)
}

/** 켜진 카드인데 요일 0개·0분 구간이면 사유(안내문), 아니면 null. */
fun scheduleCardError(card: ScheduleCard): String? = when {
    // Disabled cards are dropped from the schedule on save, so they never report an error.
    !card.enabled -> null
    card.entry.days.isEmpty() -> "요일을 하나 이상 골라 주세요"
    // Only equal times are rejected. A start later than the end, like the sleep preset's 21:30 to
    // 07:00, passes.
    card.entry.start == card.entry.end -> "시작과 종료 시각이 같아요"
    else -> null
}

/** 시·분 → "HH:mm". */
fun hm(hour: Int, minute: Int): String =
    hour.toString().padStart(2, '0') + ":" + minute.toString().padStart(2, '0')

/**
 * 카드 한 줄 부제: 요일 축약 · 모드별 적용 규칙.
 */
fun scheduleSubtitle(entry: ScheduleEntry): String {
    val rule = when (entry.mode) {
        "essential" -> "필수 앱만"
        "school" -> "공부 앱과 예외 앱만"
        "sleep" -> "전화와 필수 앱만"
        "study" -> "공부 앱과 예외 앱만"
        else -> "자유 시간"  // 그 밖의 모드
    }
    return "${daysLabel(entry.days)} · $rule"
}

/** 요일 축약 — 매일 / 평일 / 주말 / 그 외는 정렬된 요일 이름 나열. */
fun daysLabel(days: List<Int>): String {
    // Sorting into a set ignores order and duplicates, so [5,1,1] gives the same result as [1,5].
    val set = days.toSortedSet()
    return when {
        set.isEmpty() -> "요일 없음"
        set == (1..7).toSortedSet() -> "매일"
        set == (1..5).toSortedSet() -> "평일"
        set == sortedSetOf(6, 7) -> "주말"
        else -> set.joinToString(" ") { DAY_KO[it - 1] }
    }
}
