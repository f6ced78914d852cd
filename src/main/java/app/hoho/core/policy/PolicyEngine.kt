package app.hoho.core.policy

import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.ScheduleEntry
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Pure, side-effect-free evaluator.
 *
 * All time reasoning goes through [Instant] + the policy's own IANA timezone. Daily
 * budgets/limits reset at local midnight in that timezone; per-day grants are keyed
 * by `local_date`.
 *
 * usageByPackage maps package -> seconds used today.
 */
object PolicyEngine {

    private const val DEFAULT_TZ = "Asia/Seoul"

    fun evaluate(
        policy: PolicyPayload,
        now: Instant,
        foregroundPackage: String,
        usageByPackage: Map<String, Long>,
    ): Decision {
        val pkg = foregroundPackage
        val today = todayLocalDate(policy, now).toString() // YYYY-MM-DD in policy tz

        // Grants match by plain string equality against an ISO YYYY-MM-DD date.
        val todaysGrants = policy.temporaryGrants.filter { it.localDate == today }

        // Essential + exempt are excluded from every budget/limit sum.
        val exempt = policy.exemptApps.toSet()
        val essential = policy.essentialApps.toSet()
        val budgetExempt = exempt + essential

        // Packages with no recorded usage count as zero seconds.
        fun usage(p: String) = usageByPackage[p] ?: 0L
        fun cat(p: String) = policy.appCategories[p] ?: "other"

        val countedTotal = usageByPackage
            .filterKeys { it !in budgetExempt }
            .values
            .sum()

        // 1. Essential apps are always allowed.
        if (pkg in essential) return allow(DecisionReason.ESSENTIAL, null)

        // 2. Guardian override (un-expired only).
        policy.override?.let { ov ->
            if (isOverrideActive(ov.until, now)) {
                // Unknown override types fall through to the schedule checks.
                when (ov.type) {
                    "lock" -> return block(DecisionReason.GUARDIAN_LOCK)
                    "unlock_today" -> return allow(DecisionReason.GUARDIAN_UNLOCK, null)
                }
            }
        }

        // 3. Active scheduled mode. A matching temporary grant can momentarily bypass a
        //    restrictive mode, bounded by `until` (no effect after until).
        var scheduleGrantUntil: Instant? = null // bound for the remaining-time estimate
        val mode = activeMode(policy, now)
        when (mode) {
            "sleep" -> return block(DecisionReason.SCHEDULE_SLEEP)
            "essential" -> return block(DecisionReason.SCHEDULE_ESSENTIAL)
            "school", "study" -> {
                // Exempt and study-category apps pass school/study modes, though the blocklist
                // below still applies to them.
                if (pkg !in exempt && cat(pkg) != "study") {
                    val bypass = schedulePassUntil(policy, now, pkg)
                    if (bypass == null) {
                        return block(
                            if (mode == "school") DecisionReason.SCHEDULE_SCHOOL
                            else DecisionReason.SCHEDULE_STUDY
                        )
                    }
                    scheduleGrantUntil = bypass
                }
            }
        }

        // 4. Explicit blocklist (within allowed windows).
        if (pkg in policy.blockedApps) return block(DecisionReason.APP_BLOCKED)

        // 5. Exempt apps bypass per-app/category/budget limits.
        if (pkg in exempt) return allow(DecisionReason.EXEMPT, null)

        var earliestRemainingSec: Long? = null
        fun note(remainingSec: Long?) {
            if (remainingSec != null &&
                (earliestRemainingSec == null || remainingSec < earliestRemainingSec!!)
            ) {
                earliestRemainingSec = remainingSec
            }
        }

        // 6. Per-app limit (minutes; + today's per-app grant for this package).
        val appLimit = policy.appLimits.filter { it.packageName == pkg }.minOfOrNull { it.minutes }
        if (appLimit != null) {
            val extra = todaysGrants.filter { it.packageName == pkg }.sumOf { it.extraMinutes.toLong() }
            // Example: 30-minute limit plus a 15-minute grant gives 2700 s; with 2400 s used, 300
            // s remain.
            val allowedSec = (appLimit + extra) * 60L
            val remaining = allowedSec - usage(pkg)
            // Usage exactly equal to the allowance blocks.
            if (remaining <= 0) return block(DecisionReason.APP_LIMIT)
            note(remaining)
        }

        // 7. Category limit (+ today's category grant).
        val myCat = cat(pkg)
        val catLimit = policy.categoryLimits.filter { it.category == myCat }.minOfOrNull { it.minutes }
        if (catLimit != null) {
            // Grants with a null package count toward no category, only toward the daily budget; a
            // grant's package is categorised like any other, so an uncategorised one lands in
            // "other".
            val extra = todaysGrants
                .filter { g -> g.packageName?.let { cat(it) == myCat } == true }
                .sumOf { it.extraMinutes.toLong() }
            // The foreground package itself is never exempt or essential here, because steps 1 and
            // 5 returned already.
            val usedInCat = usageByPackage.filterKeys {
                cat(it) == myCat && it !in budgetExempt
            }.values.sum()
            val allowedSec = (catLimit + extra) * 60L
            val remaining = allowedSec - usedInCat
            if (remaining <= 0) return block(DecisionReason.CATEGORY_LIMIT)
            note(remaining)
        }

        // 8. Global daily budget (+ all of today's grants).
        policy.dailyBudgetMinutes?.let { budget ->
            val todaysExtra = todaysGrants.sumOf { it.extraMinutes.toLong() }
            val allowedSec = (budget + todaysExtra) * 60L
            val remaining = allowedSec - countedTotal
            if (remaining <= 0) return block(DecisionReason.DAILY_BUDGET)
            note(remaining)
        }

        // A schedule-bypassing grant ends at its `until`; fold that cap into the
        // remaining estimate.
        scheduleGrantUntil?.let { bound ->
            val remaining = maxOf(0L, bound.epochSecond - now.epochSecond)
            if (earliestRemainingSec == null || remaining < earliestRemainingSec!!) {
                earliestRemainingSec = remaining
            }
        }

        // A null remaining time means no limit applied to this package.
        return allow(DecisionReason.ALLOWED, earliestRemainingSec)
    }

    /**
     * If an active (`now < until`) temporary grant for today bypasses the current
     * restrictive schedule mode for [pkg], return the latest such `until`; else null.
     */
    fun schedulePassUntil(policy: PolicyPayload, now: Instant, pkg: String): Instant? {
        val today = todayLocalDate(policy, now).toString()
        return policy.temporaryGrants
            .filter { it.localDate == today && (it.packageName == null || it.packageName == pkg) }
            .mapNotNull { g -> g.until?.let { runCatching { Instant.parse(it) }.getOrNull() } }
            .filter { now.isBefore(it) }
            .maxOrNull()
    }

    /** Budget accounting (seconds) for today. */
    fun budgetStatus(
        policy: PolicyPayload,
        now: Instant,
        usageByPackage: Map<String, Long>,
    ): BudgetStatus {
        val today = todayLocalDate(policy, now).toString()
        val exempt = policy.exemptApps.toSet() + policy.essentialApps.toSet()
        val counted = usageByPackage.filterKeys { it !in exempt }.values.sum()
        policy.dailyBudgetMinutes?.let { budget ->
            val extra = policy.temporaryGrants.filter { it.localDate == today }.sumOf { it.extraMinutes.toLong() }
            val totalSec = (budget + extra) * 60L
            // Remaining is clamped at 0 here, whereas evaluate blocks at that point.
            return BudgetStatus(counted, totalSec, maxOf(0L, totalSec - counted))
        }
        return BudgetStatus(counted, null, null)
    }

    // ---- helpers ----

    fun zoneOf(policy: PolicyPayload): ZoneId =
        try { ZoneId.of(policy.timezone) } catch (e: DateTimeException) { ZoneId.of(DEFAULT_TZ) }

    fun todayLocalDate(policy: PolicyPayload, now: Instant): LocalDate =
        now.atZone(zoneOf(policy)).toLocalDate()

    fun isOverrideActive(until: String, now: Instant): Boolean =
        try { now.isBefore(Instant.parse(until)) } catch (e: DateTimeException) { false }

    /**
     * Resolve the active mode at [now] in the policy timezone (handles windows that
     * cross midnight, e.g. sleep 22:00–07:00). Defaults to "free".
     */
    fun activeMode(policy: PolicyPayload, now: Instant): String =
        activeWindow(policy, now)?.entry?.mode ?: "free"

    /**
     * The active (mode, start, end) window at [now] in the policy timezone, or null when
     * free. When windows overlap, the most restrictive mode wins.
     */
    fun activeWindow(policy: PolicyPayload, now: Instant): ScheduleWindow? {
        val zone = zoneOf(policy)
        val today = now.atZone(zone).toLocalDate()
        var best: ScheduleWindow? = null
        for (e in policy.schedule) {
            // A window starting "today" or a cross-midnight window carried over from
            // "yesterday" may contain `now`. Prefer the most restrictive active mode.
            for (start in listOf(today.minusDays(1), today)) {
                val w = windowOn(e, start, zone) ?: continue
                // Windows are half-open: active from start inclusive up to end exclusive.
                if (now.isBefore(w.start) || !now.isBefore(w.end)) continue
                // Strict comparison keeps the earlier schedule entry when active modes share a
                // rank.
                if (best == null || modeRank(w.entry.mode) > modeRank(best!!.entry.mode)) {
                    best = w
                }
                // Yesterday's carry-over is tried first; once this entry matches, its window
                // starting today is not checked.
                break
            }
        }
        return best
    }

    /**
     * Unrecognised modes rank like free and impose no restriction in evaluate.
     */
    fun modeRank(mode: String): Int = when (mode) {
        "sleep", "essential" -> 2
        "school", "study" -> 1
        else -> 0 // free
    }

    /**
     * The next instant strictly after [now] where the active window may change — i.e.
     * any start or end of any schedule entry from yesterday through the next eight days.
     * Returns null if no schedule transitions exist (always free). Cross-midnight windows
     * (22:00–07:00) are handled by anchoring windows on the day they start.
     */
    fun nextScheduleChange(policy: PolicyPayload, now: Instant): Instant? {
        val zone = zoneOf(policy)
        val today = now.atZone(zone).toLocalDate()
        var best: Instant? = null
        for (entry in policy.schedule) {
            // Starting at yesterday catches the end of a window that began yesterday; nine days
            // reach a weekly entry's next start even if the nearest one has passed.
            for (dayOffset in -1L until 9L) {
                val date = today.plusDays(dayOffset)
                val w = windowOn(entry, date, zone) ?: continue
                for (t in listOf(w.start, w.end)) {
                    if (t.isAfter(now) && (best == null || t.isBefore(best!!))) best = t
                }
            }
        }
        return best
    }

    /**
     * The soonest upcoming non-"free" window starting after [now].
     */
    fun nextScheduleWindow(policy: PolicyPayload, now: Instant): ScheduleWindow? {
        val zone = zoneOf(policy)
        val today = now.atZone(zone).toLocalDate()
        var best: ScheduleWindow? = null
        for (entry in policy.schedule) {
            if (entry.mode == "free") continue
            // Starting at today skips a window that is already running, since its start is not
            // after now.
            for (dayOffset in 0L until 9L) {
                val w = windowOn(entry, today.plusDays(dayOffset), zone) ?: continue
                if (w.start.isAfter(now) && (best == null || w.start.isBefore(best!!.start))) {
                    best = w
                }
            }
        }
        return best
    }

    /**
     * Materialize entry's window for the day on which it STARTS; all times treated in [zone].
     */
    fun windowOn(entry: ScheduleEntry, startDay: LocalDate, zone: ZoneId): ScheduleWindow? {
        // ISO day-of-week: 1=Mon .. 7=Sun, matching java.time DayOfWeek.value.
        if (startDay.dayOfWeek.value !in entry.days) return null
        val start = parseHm(entry.start) ?: return null
        val end = parseHm(entry.end) ?: return null
        // End at or before start rolls into the next day: 22:00–07:00 starting Monday ends Tuesday
        // 07:00, and equal times give a full 24-hour window.
        val endDay = if (end <= start) startDay.plusDays(1) else startDay
        // In a DST gap, java.time shifts the local time forward; in an overlap it takes the
        // earlier offset.
        val s = ZonedDateTime.of(startDay, start, zone).toInstant()
        val e = ZonedDateTime.of(endDay, end, zone).toInstant()
        return ScheduleWindow(entry, s, e)
    }

    fun parseHm(value: String): LocalTime? {
        val parts = value.trim().split(":")
        // Only hour and minute are read, so "7:5" parses and any seconds part is ignored.
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return LocalTime.of(h, m)
    }

    private fun allow(reason: DecisionReason, remaining: Long?) =
        Decision(allowed = true, reason = reason, remainingSeconds = remaining)

    private fun block(reason: DecisionReason) =
        Decision(allowed = false, reason = reason, remainingSeconds = 0)
}
