/*
 * Tests the pure policy-editing helpers with no network or UI: withDailyBudget's clamping and
 * rounding, the conversion between schedules and cards in both directions, and scheduleCardError's
 * messages.
 */
package app.hoho.parent.logic

import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.ScheduleEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure edits the apps and schedule tabs rest on. */
class PolicyEditsTest {
    @Test
    fun dailyBudgetIsClampedAndSnappedToTenMinutes_nullMeansNoLimit() {
        val p = PolicyPayload()
        // Worked: 10 is raised to the 30 minimum, 34 snaps down to 30, 35 snaps up to 40, and 999
        // is capped at 360.
        assertEquals(listOf(30, 30, 40, 360), listOf(10, 34, 35, 999).map { p.withDailyBudget(it).dailyBudgetMinutes })
        assertNull(p.withDailyBudget(null).dailyBudgetMinutes)
    }

    @Test
    fun cardsRoundTrip_presetsFirstAndOffPresetsDropped() {
        val custom = ScheduleEntry("custom-1", "essential", listOf(6, 7), "07:00", "08:00")
        val sleep = ScheduleEntry("sleep", "sleep", listOf(1, 2), "22:00", "06:30")
        val cards = scheduleCardsFrom(PolicyPayload(schedule = listOf(custom, sleep)))
        // The preset cards school, sleep and study come first in that order, enabled only if the
        // schedule holds them. Custom entries follow.
        assertEquals(listOf("school" to false, "sleep" to true, "study" to false, "custom-1" to true), cards.map { it.entry.id to it.enabled })
        // Going back drops disabled presets and keeps presets ahead of custom entries.
        assertEquals(listOf(sleep, custom), PolicyPayload().withScheduleCards(cards).schedule)
        // The default schedule survives the round trip unchanged.
        assertEquals(PolicyPayload().schedule, PolicyPayload().withScheduleCards(scheduleCardsFrom(PolicyPayload())).schedule)
    }

    @Test
    fun cardErrorOnlyForEnabledCardsWithoutDaysOrWithEqualTimes() {
        val e = ScheduleEntry("custom-1", "essential", emptyList(), "07:00", "08:00")
        assertEquals("요일을 하나 이상 골라 주세요", scheduleCardError(ScheduleCard(e, enabled = true)))
        assertNull(scheduleCardError(ScheduleCard(e, enabled = false)))
        assertEquals("시작과 종료 시각이 같아요", scheduleCardError(ScheduleCard(e.copy(days = listOf(1), end = "07:00"), enabled = true)))
        // A start later than the end is accepted, as for a window crossing midnight; only equal
        // times are an error.
        assertNull(scheduleCardError(ScheduleCard(e.copy(days = listOf(1), start = "21:30", end = "07:00"), enabled = true)))
    }
}
