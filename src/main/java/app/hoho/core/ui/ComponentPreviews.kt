/*
 * Compose previews that render the app's UI components under HohoTheme so they can be checked in
 * the IDE without running the app. HohoPreview is the shared frame: almost every preview passes
 * its composables through it, and they stack in one themed column. Card-style samples are kept in
 * private ColumnScope lambdas and handed to HohoCard as its content. LockScreenPreview walks the
 * DecisionReason enum and renders the lock-screen copy for each reason that is not allowed. No
 * state is kept, and every click handler here is an empty lambda.
 */
package app.hoho.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.hoho.core.policy.DecisionReason

/**
 * Puts HohoTheme outside the Column, so the bg color and the content both read the same theme. It
 * then adds 20dp padding and 12dp gaps, so each composable that content emits is stacked
 * vertically.
 */
@Composable
private fun HohoPreview(content: @Composable () -> Unit) {
    HohoTheme {
        Column(
            modifier = Modifier
                .background(HohoTheme.colors.bg)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

@Preview
@Composable
private fun HohoCardPreview() = HohoPreview {
}

@Preview
@Composable
private fun BudgetBarPreview() = HohoPreview {
}

@Preview
@Composable
private fun BudgetRingPreview() = HohoPreview {
}

@Preview
@Composable
private fun StatusBadgePreview() = HohoPreview {
}

/**
 * The fixed 360x260 size keeps the pill in a phone-width frame, where the default preview would
 * wrap it tightly.
 */
@Preview(name = "ActionPill", widthDp = 360, heightDp = 260, showBackground = true)
@Composable
private fun ActionPillPreview() = HohoPreview {
    ActionPill(
        text = "一番楽な操作",
        onClick = {},
    )
}

@Preview
@Composable
private fun SchedulePreview() = HohoPreview {
}

@Preview
@Composable
private fun AppUsageRowPreview() = HohoPreview {
}

@Preview
@Composable
private fun ModeChipPreview() = HohoPreview {
}

/**
 * This preview calls HohoTheme directly instead of HohoPreview, so it gets no themed background or
 * padding and relies on showBackground. It builds one ReasonCopy by hand and draws it as the same
 * icon-plus-title row that LockScreenPreview draws for each reason.
 */
@Preview(name = "ReasonCopy", widthDp = 360, heightDp = 260, showBackground = true)
@Composable
private fun ReasonCopyPreview() = HohoTheme {
    val copy = ReasonCopy(title = "施設", icon = Icons.Rounded.Place)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(copy.icon, null, tint = HohoTheme.colors.ink)
        Text(copy.title, color = HohoTheme.colors.ink, style = HohoTheme.typography.body)
    }
}

/**
 * The ColumnScope receiver matches HohoCard's content parameter, so Modifier.weight and vertical
 * stacking work inside the card.
 */
private val lockCardContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "지우",
            style = HohoTheme.typography.title,
            color = HohoTheme.colors.ink,
            modifier = Modifier.weight(1f),
        )
        StatusBadge(StatusKind.Online, text = "온라인 · 방금")
    }
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // 90 of 180 minutes leaves the ring half full.
        BudgetRing(fraction = 90f / 180f)
        // Padding of 8dp on every side gives this spacer a 16dp footprint, so it adds a 16dp
        // horizontal gap between the ring and the column.
        Spacer(Modifier.padding(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ModeChip(mode = "school")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Place, null, tint = HohoTheme.colors.inkMuted)
                Text(
                    "학교 근처 · 2분 전",
                    style = HohoTheme.typography.caption,
                    color = HohoTheme.colors.inkMuted,
                )
            }
        }
    }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both pills in each row get weight 1f, so they split the row width equally whatever their
        // label lengths.
        ActionPill("지금 제한", {}, Modifier.weight(1f))
        ActionPill("제한 해제", {}, Modifier.weight(1f), ActionPillStyle.Outline)
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionPill("+10분", {}, Modifier.weight(1f), ActionPillStyle.Tonal)
        ActionPill("+30분", {}, Modifier.weight(1f), ActionPillStyle.Tonal)
    }
}

@Preview(showBackground = true)
@Composable
fun LockCardPreview() = HohoPreview { HohoCard(Modifier.fillMaxWidth(), content = lockCardContent) }

@Preview
@Composable
fun BudgetBarsPreview() = HohoPreview {
    // These are sample ratios: 1200/2400 = 0.5 and 2000/2400 ≈ 0.83.
    BudgetBar(usedSeconds = 1200, budgetSeconds = 2400)
    BudgetBar(usedSeconds = 2000, budgetSeconds = 2400)
    BudgetBar(usedSeconds = 0, budgetSeconds = 0)              // 제한 없음
}

@Preview
@Composable
fun BudgetRingsPreview() = HohoPreview {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Here 105/180 ≈ 0.58 and 175/180 ≈ 0.97. Only the first ring overrides the size, at
        // 180dp, and the others use BudgetRing's default.
        BudgetRing(fraction = 105f / 180f, size = 180.dp)
        BudgetRing(fraction = 175f / 180f)
        BudgetRing(fraction = 0f) // 제한 없음
    }
}

@Preview
@Composable
fun StatusBadgesPreview() = HohoPreview {
    // Iterating entries renders one badge per StatusKind value, so any kind added to the enum
    // appears here without edits.
    StatusKind.entries.forEach { kind -> StatusBadge(kind) }
}

@Preview
@Composable
fun ActionPillsPreview() = HohoPreview {
    ActionPill("시간 더 요청하기", {}, Modifier.fillMaxWidth())
    ActionPill("30분", {}, Modifier.fillMaxWidth(), ActionPillStyle.Tonal)
    ActionPill("거절", {}, Modifier.fillMaxWidth(), ActionPillStyle.Outline)
    // This is the only pill with enabled = false, which shows the disabled look next to the three
    // styles above.
    ActionPill("보내는 중", {}, Modifier.fillMaxWidth(), enabled = false)
}

private val sectionContent: @Composable ColumnScope.() -> Unit = {
    SectionHeader("취침", actionLabel = "편집", onAction = {})
    DayPills(selected = setOf(1, 2, 3, 4, 5), onToggle = {})
    TimeRangeRow(label = "시간", fromLabel = "21:30", toLabel = "07:00")
}

@Preview(showBackground = true)
@Composable
fun SectionCardPreview() = HohoPreview { HohoCard(Modifier.fillMaxWidth(), content = sectionContent) }

private val weekBarChartContent: @Composable ColumnScope.() -> Unit = {
    WeekBarChart(
        listOf(
            DayBar("수", 7000), DayBar("목", 5400), DayBar("금", 9000), DayBar("토", 12000),
            DayBar("일", 10000), DayBar("월", 6000), DayBar("화", 5400, isToday = true),
        )
    )
}

@Preview(showBackground = true)
@Composable
fun WeekBarChartPreview() =
    HohoPreview { HohoCard(Modifier.fillMaxWidth(), content = weekBarChartContent) }

private val appUsageContent: @Composable ColumnScope.() -> Unit = {
    AppUsageRow(name = "YouTube", colorKey = "video", usedSeconds = 30 * 60, limitSeconds = 40 * 60)
    AppUsageRow(name = "브롤스타즈", colorKey = "game", usedSeconds = 20 * 60, pendingSeconds = 30 * 60)
    AppUsageRow(name = "클래스카드", colorKey = "study", usedSeconds = 10 * 60)
}

@Preview(showBackground = true)
@Composable
fun AppUsageRowsPreview() =
    HohoPreview { HohoCard(Modifier.fillMaxWidth(), content = appUsageContent) }

@Preview
@Composable
fun ModeChipsPreview() = HohoPreview {
    listOf("free", "school", "study", "sleep", "essential")
        .forEach { mode -> ModeChip(mode) }
}

@Preview
@Composable
fun LockScreenPreview() = HohoPreview {
    // 허용되지 않는 사유마다 잠금화면 카피를 보여 준다.
    Column(
        Modifier.background(HohoTheme.colors.lockBg).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The filter keeps only the reasons whose allowed flag is false. Each is passed through
        // reasonCopy with the same app name and color key, so only the reason changes the copy
        // shown.
        DecisionReason.entries.filter { !it.allowed }.forEach { reason ->
            val c = reasonCopy(reason, "YouTube", "game")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(c.icon, null, tint = LockScreenInk)
                Spacer(Modifier.padding(4.dp))
                Text(c.title, color = LockScreenInk, style = HohoTheme.typography.body)
            }
        }
    }
}
