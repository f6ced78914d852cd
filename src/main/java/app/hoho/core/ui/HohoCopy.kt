/*
 * Maps policy reasons, app categories and modes, given as enums or wire strings, to the Korean
 * text, icons and colors the UI shows. Each mapping is an exhaustive when over an enum with no
 * else branch, so adding an enum value stops compilation until every mapping here covers it. The
 * string overloads decode through the enum's fromWire before mapping, which lets callers pass raw
 * wire values.
 */
package app.hoho.core.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import app.hoho.core.api.AppCategory
import app.hoho.core.api.HohoMode
import app.hoho.core.policy.DecisionReason

/** 이유 → 아이 친화 문장 + 아이콘. Wire strings decode through
 *  `DecisionReason.fromWire`; an unknown reason falls back to the daily-budget message. */
fun reasonCopy(
    reason: DecisionReason,
    appName: String? = null,
    category: String? = null,
): ReasonCopy =
    when (reason) {
        // Allowed, essential and exempt apps all get the same message and check icon.
        DecisionReason.ALLOWED, DecisionReason.ESSENTIAL, DecisionReason.EXEMPT ->
            ReasonCopy("지금 사용할 수 있어요", Icons.Rounded.CheckCircle)
        DecisionReason.APP_BLOCKED ->
            ReasonCopy("이 앱은 사용하지 않기로 했어요", Icons.Rounded.Block)
        // A null appName falls back to a generic phrase inside the same sentence, so APP_LIMIT
        // with appName null reads with the 이 앱 wording.
        DecisionReason.APP_LIMIT ->
            ReasonCopy("오늘 ${appName ?: "이 앱"} 시간을 다 썼어요", Icons.Rounded.HourglassBottom)
        // Only a null category takes the generic fallback. A non-null category always goes through
        // categoryLabelKo, which always returns a label, so the fallback is never reached for a
        // non-null string.
        DecisionReason.CATEGORY_LIMIT ->
            ReasonCopy(
                "오늘 ${category?.let(::categoryLabelKo) ?: "이 종류의 앱"} 시간을 다 썼어요",
                Icons.Rounded.HourglassBottom,
            )
        DecisionReason.DAILY_BUDGET ->
            ReasonCopy("오늘 사용 시간을 다 썼어요", Icons.Rounded.HourglassBottom)
        DecisionReason.SCHEDULE_SCHOOL ->
            ReasonCopy("지금은 학교 시간이에요", Icons.Rounded.School)
        DecisionReason.SCHEDULE_STUDY ->
            ReasonCopy("지금은 공부 시간이에요", Icons.AutoMirrored.Rounded.MenuBook)
        DecisionReason.SCHEDULE_SLEEP ->
            ReasonCopy("지금은 취침 시간이에요", Icons.Rounded.Bedtime)
        DecisionReason.SCHEDULE_ESSENTIAL ->
            ReasonCopy("지금은 필수 앱만 쓸 수 있어요", Icons.Rounded.Shield)
        DecisionReason.GUARDIAN_LOCK ->
            ReasonCopy("보호자가 잠시 쉬는 시간을 정했어요", Icons.Rounded.Lock)
        DecisionReason.GUARDIAN_UNLOCK ->
            ReasonCopy("오늘은 보호자가 제한을 풀어줬어요", Icons.Rounded.LockOpen)
    }

/**
 * Overload for raw wire strings. appName and category are forwarded unchanged, and any null
 * returned by DecisionReason.fromWire becomes DAILY_BUDGET.
 */
fun reasonCopy(
    reason: String?,
    appName: String? = null,
    category: String? = null,
): ReasonCopy = reasonCopy(DecisionReason.fromWire(reason) ?: DecisionReason.DAILY_BUDGET, appName, category)

/** 종류 label (Korean). */
fun categoryLabelKo(category: String?): String =
    when (AppCategory.fromWire(category)) {
        // The when has no null branch, so AppCategory.fromWire returns a non-null category for any
        // input, including null.
        AppCategory.GAME -> "게임"
        AppCategory.SNS -> "SNS"
        AppCategory.VIDEO -> "동영상"
        AppCategory.STUDY -> "공부"
        AppCategory.OTHER -> "기타"
    }

/** 모드 label. */
fun modeLabelKo(mode: String?): String =
    when (HohoMode.fromWire(mode)) {
        // Keep this in step with modeIcon: both switch on HohoMode.fromWire over the same five
        // modes.
        HohoMode.SCHOOL -> "학교"
        HohoMode.STUDY -> "공부"
        HohoMode.SLEEP -> "취침"
        HohoMode.ESSENTIAL -> "필수앱만"
        HohoMode.FREE -> "자유"
    }

/** 모드 icon — paired with [modeLabelKo]. */
fun modeIcon(mode: String?): ImageVector =
    when (HohoMode.fromWire(mode)) {
        HohoMode.SCHOOL -> Icons.Rounded.School
        HohoMode.STUDY -> Icons.AutoMirrored.Rounded.MenuBook
        HohoMode.SLEEP -> Icons.Rounded.Bedtime
        // ESSENTIAL mode shows the lock icon, while the SCHEDULE_ESSENTIAL reason in reasonCopy
        // shows the shield.
        HohoMode.ESSENTIAL -> Icons.Rounded.Lock
        HohoMode.FREE -> Icons.Rounded.WbSunny
    }

/** Category → identity color, single-sourced here beside the other wire→Korean mappings. */
fun categoryColor(category: String?): Color =
    when (AppCategory.fromWire(category)) {
        // Colors come from the fixed HohoCategoryColors palette, not HohoColors, so a category
        // keeps the same color in every theme.
        AppCategory.GAME -> HohoCategoryColors.game
        AppCategory.SNS -> HohoCategoryColors.sns
        AppCategory.VIDEO -> HohoCategoryColors.video
        AppCategory.STUDY -> HohoCategoryColors.study
        AppCategory.OTHER -> HohoCategoryColors.other
    }
