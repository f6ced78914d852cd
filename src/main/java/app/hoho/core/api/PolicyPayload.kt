/*
 * Holds a usage policy as a kotlinx-serialization data class whose properties map to snake_case
 * JSON keys, with companion defaults filling any key missing from decoded input.
 */
package app.hoho.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Since dailyBudgetMinutes is nullable with a default, a missing key gives 180 while an explicit
 * null stays null.
 */
@Serializable
data class PolicyPayload(
    val timezone: String = "Asia/Seoul",
    @SerialName("daily_budget_minutes") val dailyBudgetMinutes: Int? = 180,
    @SerialName("app_limits") val appLimits: List<AppLimit> = DEFAULT_APP_LIMITS,
    @SerialName("category_limits") val categoryLimits: List<CategoryLimit> = DEFAULT_CATEGORY_LIMITS,
    @SerialName("blocked_apps") val blockedApps: List<String> = emptyList(),
    @SerialName("exempt_apps") val exemptApps: List<String> = emptyList(),
    @SerialName("essential_apps") val essentialApps: List<String> = DEFAULT_ESSENTIAL_APPS,
    @SerialName("app_categories") val appCategories: Map<String, String> = DEFAULT_APP_CATEGORIES,
    val schedule: List<ScheduleEntry> = DEFAULT_SCHEDULE,
    @SerialName("temporary_grants") val temporaryGrants: List<TemporaryGrant> = emptyList(),
    val override: PolicyOverride? = null,
    @SerialName("warning_minutes") val warningMinutes: List<Int> = listOf(10, 5, 1),
) {
    companion object {
        const val YOUTUBE_PACKAGE = "com.google.android.youtube"

        /**
         * The default app limit gives YouTube 40 minutes by package name, and the game category
         * gets 60.
         */
        val DEFAULT_APP_LIMITS = listOf(AppLimit(YOUTUBE_PACKAGE, 40))
        val DEFAULT_CATEGORY_LIMITS = listOf(CategoryLimit("game", 60))
        val DEFAULT_APP_CATEGORIES = mapOf(YOUTUBE_PACKAGE to "video")
        /**
         * These package names default into essentialApps, which is a separate list from
         * exemptApps, whose default is empty.
         */
        val DEFAULT_ESSENTIAL_APPS = listOf(
            "com.android.dialer",
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.phone",
            "com.android.emergency",
            "com.android.settings",
            "app.hoho.child",
        )
        /**
         * The sleep entry starts at 21:30 and ends at 07:00, so its window runs past midnight.
         */
        val DEFAULT_SCHEDULE = listOf(
            ScheduleEntry("school", "school", listOf(1, 2, 3, 4, 5), "08:00", "16:00"),
            ScheduleEntry("sleep", "sleep", listOf(1, 2, 3, 4, 5, 6, 7), "21:30", "07:00"),
        )
    }
}
