/*
 * Checks PolicyEngine against one fixed policy and Seoul-local instants. evaluate is driven by a
 * table of cases. Each case gives a policy, a time, a package and today's usage in seconds, and
 * expects a decision reason, that reason's allowed flag and the remaining seconds. Separate tests
 * cover budgetStatus, the active schedule mode and window, and the next schedule change or window.
 */
package app.hoho.core.policy

import app.hoho.core.api.PolicyOverride
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.PolicyPayload.Companion.YOUTUBE_PACKAGE
import app.hoho.core.api.ScheduleEntry
import app.hoho.core.api.TemporaryGrant
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The engine's rules on the default policy (school Mon–Fri 08–16, sleep daily 21:30–07:00,
 * YouTube 40 min, game 60 min, budget 180 min), Asia/Seoul. 2025-01-15 is a Wednesday,
 * 2025-01-18 a Saturday.
 */
class PolicyEngineTest {
    private val seoul = ZoneId.of("Asia/Seoul")
    /**
     * Turns a local date-time string into the Instant it names in Seoul, so every case can be
     * written in family-local time.
     */
    private fun at(local: String): Instant = LocalDateTime.parse(local).atZone(seoul).toInstant()

    /**
     * Two made-up game packages and one study package are added to the default categories, so
     * category rules can be tested on them.
     */
    private val base = PolicyPayload(
        appCategories = PolicyPayload.DEFAULT_APP_CATEGORIES +
            mapOf("g.a" to "game", "g.b" to "game", "s.app" to "study"),
    )
    /**
     * This policy puts a lock override on base that expires at the given local time.
     */
    private fun lock(until: String) = base.copy(override = PolicyOverride("lock", at(until).toString()))
    /**
     * A null pkg gives a grant not tied to one app. date is the day it counts, and until, when
     * given, caps it.
     */
    private fun grant(pkg: String?, min: Int, date: String, until: Instant? = null) =
        TemporaryGrant("g", pkg, min, date, until?.toString())

    private data class Case(
        val name: String, val policy: PolicyPayload, val now: String, val pkg: String,
        val usage: Map<String, Long>, val reason: DecisionReason, val remaining: Long? = 0,
    )

    @Test
    fun evaluateFollowsTheRulesInOrder() {
        // This is a Saturday at noon, outside both school (weekdays only) and sleep.
        val sat = "2025-01-18T12:00"
        // Worked numbers for the table. An allowed app at noon Saturday has the full 180 minutes,
        // 10800 seconds. YouTube at 2400 seconds has used its 40 minutes, so APP_LIMIT. Today's
        // 15-minute grant lifts the limit to 55 minutes and leaves 900. Two games at 1800 each
        // reach the 60-minute game limit. The 30-minute grant capped by until half an hour later
        // leaves 1800. Dialer usage is not counted, so 60 seconds used leaves 10740.
        val cases = listOf(
            Case("essential beats a lock and sleep", lock("2025-01-19T00:00"), "2025-01-18T23:00", "com.android.dialer", emptyMap(), DecisionReason.ESSENTIAL, null),
            Case("guardian lock", lock("2025-01-18T13:00"), sat, "x.app", emptyMap(), DecisionReason.GUARDIAN_LOCK),
            Case("expired lock is ignored", lock("2025-01-18T11:00"), sat, "x.app", emptyMap(), DecisionReason.ALLOWED, 180 * 60L),
            Case("unlock today beats sleep", base.copy(override = PolicyOverride("unlock_today", at("2025-01-19T00:00").toString())), "2025-01-18T22:00", "x.app", emptyMap(), DecisionReason.GUARDIAN_UNLOCK, null),
            Case("sleep after midnight (started Saturday)", base, "2025-01-19T02:00", "x.app", emptyMap(), DecisionReason.SCHEDULE_SLEEP),
            Case("sleep ends at 07:00 sharp", base, "2025-01-19T07:00", "x.app", emptyMap(), DecisionReason.ALLOWED, 180 * 60L),
            Case("school blocks a game", base, "2025-01-15T10:00", "g.a", emptyMap(), DecisionReason.SCHEDULE_SCHOOL),
            Case("school lets study apps through", base, "2025-01-15T10:00", "s.app", emptyMap(), DecisionReason.ALLOWED, 180 * 60L),
            Case("a grant with until passes school, capped at until",
                base.copy(temporaryGrants = listOf(grant(null, 30, "2025-01-15", at("2025-01-15T10:30")))),
                "2025-01-15T10:00", "g.a", emptyMap(), DecisionReason.ALLOWED, 1800),
            Case("blocklist", base.copy(blockedApps = listOf("x.app")), sat, "x.app", emptyMap(), DecisionReason.APP_BLOCKED),
            Case("exempt skips limits", base.copy(exemptApps = listOf("x.app")), sat, "x.app", mapOf("x.app" to 99_999L), DecisionReason.EXEMPT, null),
            Case("app limit reached", base, sat, YOUTUBE_PACKAGE, mapOf(YOUTUBE_PACKAGE to 2400L), DecisionReason.APP_LIMIT),
            Case("yesterday's grant does not count",
                base.copy(temporaryGrants = listOf(grant(YOUTUBE_PACKAGE, 15, "2025-01-17"))),
                sat, YOUTUBE_PACKAGE, mapOf(YOUTUBE_PACKAGE to 2400L), DecisionReason.APP_LIMIT),
            Case("today's grant extends the app limit",
                base.copy(temporaryGrants = listOf(grant(YOUTUBE_PACKAGE, 15, "2025-01-18"))),
                sat, YOUTUBE_PACKAGE, mapOf(YOUTUBE_PACKAGE to 2400L), DecisionReason.ALLOWED, 900),
            Case("category limit sums the category", base, sat, "g.b", mapOf("g.a" to 1800L, "g.b" to 1800L), DecisionReason.CATEGORY_LIMIT),
            Case("daily budget", base, sat, "x.app", mapOf("y.app" to 180 * 60L), DecisionReason.DAILY_BUDGET),
            Case("essential usage is not counted", base, sat, "x.app", mapOf("com.android.dialer" to 180 * 60L, "y.app" to 60L), DecisionReason.ALLOWED, 180 * 60L - 60),
        )
        for (c in cases) {
            val d = PolicyEngine.evaluate(c.policy, at(c.now), c.pkg, c.usage)
            // The case name is the assertion message, so a failure points at the row. Checking
            // reason.allowed against d.allowed also ties each reason to its allowed flag.
            assertEquals(c.name, c.reason to c.reason.allowed, d.reason to d.allowed)
            assertEquals(c.name, c.remaining, d.remainingSeconds)
        }
    }

    @Test
    fun budgetStatusCountsTodayAndClamps() {
        // Only today's 20-minute grant counts, raising the 180-minute budget to 200 minutes, 12000
        // seconds. The dialer's 5000 seconds are excluded, so used is 600 and remaining is 11400.
        val p = base.copy(temporaryGrants = listOf(grant(null, 20, "2025-01-18"), grant(null, 99, "2025-01-17")))
        val now = at("2025-01-18T12:00")
        assertEquals(BudgetStatus(600, 200 * 60L, 200 * 60L - 600),
            PolicyEngine.budgetStatus(p, now, mapOf("x.app" to 600L, "com.android.dialer" to 5000L)))
        // Usage far past the budget gives a remaining of 0, not a negative number.
        assertEquals(0L, PolicyEngine.budgetStatus(p, now, mapOf("x.app" to 99_999L)).remainingSeconds)
        // With no daily budget, usage is still summed but the limit and remaining are null.
        assertEquals(BudgetStatus(600, null, null),
            PolicyEngine.budgetStatus(base.copy(dailyBudgetMinutes = null), now, mapOf("x.app" to 600L)))
    }

    @Test
    fun activeModeAndWindow() {
        // The study window runs 18:00–23:00 every day, so it overlaps the 21:30 start of sleep.
        val study = ScheduleEntry("study", "study", (1..7).toList(), "18:00", "23:00")
        val p = base.copy(schedule = base.schedule + study)
        // At 02:00 Sunday the active window is the sleep that started Saturday 21:30, so the
        // window runs across midnight.
        val w = PolicyEngine.activeWindow(p, at("2025-01-19T02:00"))!!
        assertEquals(listOf("sleep", at("2025-01-18T21:30"), at("2025-01-19T07:00")), listOf(w.entry.mode, w.start, w.end))
        // Overlapping windows: the more restrictive mode wins.
        assertEquals("sleep", PolicyEngine.activeMode(p, at("2025-01-18T22:00")))
        assertEquals("study", PolicyEngine.activeMode(p, at("2025-01-18T19:00")))
        // Outside every window the mode is free and activeWindow is null.
        assertEquals("free", PolicyEngine.activeMode(p, at("2025-01-18T12:00")))
        assertEquals(null, PolicyEngine.activeWindow(p, at("2025-01-18T12:00")))
    }

    @Test
    fun nextScheduleChangeAndWindow() {
        // From Saturday noon the next change is the start of sleep; from 02:00 inside sleep it is
        // sleep's end.
        assertEquals(at("2025-01-18T21:30"), PolicyEngine.nextScheduleChange(base, at("2025-01-18T12:00")))
        assertEquals(at("2025-01-19T07:00"), PolicyEngine.nextScheduleChange(base, at("2025-01-19T02:00")))
        assertEquals(null, PolicyEngine.nextScheduleChange(base.copy(schedule = emptyList()), at("2025-01-18T12:00")))
        // The running sleep window is skipped; Monday's school starts before Monday's sleep.
        val next = PolicyEngine.nextScheduleWindow(base, at("2025-01-19T22:00"))!!
        assertEquals(listOf("school", at("2025-01-20T08:00"), at("2025-01-20T16:00")), listOf(next.entry.mode, next.start, next.end))
        // On Friday at 17:00, after school, the next window is that evening's sleep.
        assertEquals(at("2025-01-17T21:30"), PolicyEngine.nextScheduleWindow(base, at("2025-01-17T17:00"))!!.start)
    }
}
