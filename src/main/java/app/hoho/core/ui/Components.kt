/*
 * Shared Compose building blocks drawn from HohoTheme colours and typography plus HohoShapes and
 * HohoSpacing. Each one is stateless: it takes values and callbacks and remembers nothing, so the
 * caller owns selection, budgets and click handling. Some build on others: AppUsageRow uses
 * AppLetterIcon, formatDurationKo and BudgetBar, and ModeChip takes its picture and text from
 * modeIcon and modeLabelKo.
 */
package app.hoho.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.hoho.core.util.formatDurationKo

/** 카드 — surface 배경, 카드 모양, 카드 안쪽 여백. [onClick]이 있으면 카드 전체가 눌린다. */
@Composable
fun HohoCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes first so the background and the click ripple follow the card shape; clickable
    // sits before padding, so the padded edge is part of the touch area too.
    Column(
        modifier = modifier
            .clip(HohoShapes.card)
            .background(HohoTheme.colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(HohoSpacing.cardPadding),
        content = content,
    )
}

/** 알약 모양 버튼. 꺼져 있으면 muted 색으로 그리고 눌리지 않는다. */
@Composable
fun ActionPill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ActionPillStyle = ActionPillStyle.Primary,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    val c = HohoTheme.colors
    // Order matters: Outline stays transparent even when disabled, and only after that check does
    // a disabled pill turn muted; any other style falls to primarySoft.
    val container = when {
        style == ActionPillStyle.Outline -> Color.Transparent
        !enabled -> c.surfaceMuted
        style == ActionPillStyle.Primary -> c.primary
        else -> c.primarySoft
    }
    // Disabled ink wins over style, so a disabled Primary pill shows inkMuted instead of
    // onPrimary.
    val ink = when {
        !enabled -> c.inkMuted
        style == ActionPillStyle.Primary -> c.onPrimary
        else -> c.ink
    }
    // The outline border shares the pill shape and is drawn over the background; clickable with
    // enabled false marks the node disabled and ignores taps.
    Row(
        modifier = modifier
            .heightIn(min = HohoShapes.buttonHeight)
            .clip(HohoShapes.pill)
            .background(container)
            .then(if (style == ActionPillStyle.Outline) Modifier.border(1.dp, c.line, HohoShapes.pill) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = HohoSpacing.md),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // A null contentDescription keeps the icon out of accessibility, leaving the text as
            // the pill's label.
            Icon(icon, contentDescription = null, tint = ink, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(HohoSpacing.xs))
        }
        Text(text, color = ink, style = HohoTheme.typography.label.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
    }
}

/**
 * 사용량 막대 — [usedSeconds] / [budgetSeconds] 만큼 채운다. 남은 시간이 [warnThresholdSeconds] 이하이면
 * warn 색(음수면 경고 없음). 예산이 0 이하이면 빈 막대.
 */
@Composable
fun BudgetBar(
    usedSeconds: Long,
    budgetSeconds: Long,
    warnThresholdSeconds: Long = 600L,
    barHeight: Dp = 10.dp,
) {
    val c = HohoTheme.colors
    // Example: 3000 used of 3600 fills 0.83 of the width; 4000 used is clamped to a full bar, and
    // a budget of 0 or less gives 0 instead of dividing by it.
    val fraction = if (budgetSeconds <= 0) 0f else (usedSeconds.toFloat() / budgetSeconds).coerceIn(0f, 1f)
    // Compares remaining time, not the fraction: 3000 of 3600 leaves 600, which meets the default
    // 600 and turns the bar warn; overuse leaves a negative remainder, so it always warns unless
    // the threshold is negative.
    val warn = warnThresholdSeconds >= 0 && budgetSeconds - usedSeconds <= warnThresholdSeconds
    Box(
        Modifier
            .fillMaxWidth()
            .height(barHeight)
            .clip(HohoShapes.pill)
            .background(c.surfaceMuted),
    ) {
        // The fill is a second pill inside the muted track, its width set by
        // fillMaxWidth(fraction).
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .clip(HohoShapes.pill)
                .background(if (warn) c.warn else c.primary),
        )
    }
}

/** 사용량 링 — [fraction](0..1, 넘치면 꽉 참)만큼 위에서 시계 방향으로 채우고, 가운데에 [content]. */
@Composable
fun BudgetRing(
    fraction: Float,
    modifier: Modifier = Modifier,
    size: Dp = 124.dp,
    paceWarn: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = emptyColumnContent,
) {
    val c = HohoTheme.colors
    val track = c.surfaceMuted
    val fill = if (paceWarn) c.warn else c.primary
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half the stroke is inset on every side because a stroke is centred on the arc's
            // path; without it the outer half of the ring would be cut off at the canvas edge.
            val stroke = 12.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(inset, inset)
            // Full muted circle first, then the fill on top starting at -90 degrees, which is
            // twelve o'clock in Compose angles; a fraction of 0.25 sweeps 90 degrees to three
            // o'clock.
            drawArc(track, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
            drawArc(
                fill, -90f, 360f * fraction.coerceIn(0f, 1f), false, topLeft, arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, content = content)
    }
}

/** 상태 배지의 종류 — 색과 기본 문구를 정한다. */
enum class StatusKind { Online, Offline, Applied, Pending }

/** 점 + 문구 배지. [text]가 없으면 종류의 기본 문구. */
@Composable
fun StatusBadge(kind: StatusKind, text: String? = null) {
    val c = HohoTheme.colors
    // Online and Applied share the safe colours; only their default labels differ.
    val (ink, soft, label) = when (kind) {
        StatusKind.Online -> Triple(c.safe, c.safeSoft, "온라인")
        StatusKind.Offline -> Triple(c.stale, c.surfaceMuted, "오프라인")
        StatusKind.Applied -> Triple(c.safe, c.safeSoft, "적용됨")
        StatusKind.Pending -> Triple(c.warn, c.warnSoft, "적용 대기")
    }
    Row(
        Modifier
            .clip(HohoShapes.chip)
            .background(soft)
            .padding(horizontal = 10.dp, vertical = HohoSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot takes the kind's colour, while the text always uses the regular ink.
        Box(Modifier.size(6.dp).clip(CircleShape).background(ink))
        Spacer(Modifier.width(6.dp))
        Text(text ?: label, color = c.ink, style = HohoTheme.typography.caption, maxLines = 1)
    }
}

/** 섹션 제목 줄. [actionLabel]과 [onAction]이 함께 있으면 오른쪽에 글자 버튼. */
@Composable
fun SectionHeader(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = HohoTheme.colors.ink,
            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.weight(1f),
        )
        // Both are needed; a label without a handler, or a handler without a label, shows no
        // button.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, color = HohoTheme.colors.primary, style = HohoTheme.typography.label)
            }
        }
    }
}

/** ISO 요일(1=월..7=일) 순서의 라벨. */
private val DAY_PILL_LABELS = listOf("월", "화", "수", "목", "금", "토", "일")

/** 요일 알약 7개 — [selected]의 ISO 요일(1=월..7=일)이 채워지고, 누르면 [onToggle]에 그 요일. */
@Composable
fun DayPills(selected: Set<Int>, onToggle: (Int) -> Unit) {
    val c = HohoTheme.colors
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Index 0 is Monday, so day = i + 1 matches the ISO weekday numbers in selected, with
        // Sunday as 7.
        DAY_PILL_LABELS.forEachIndexed { i, label ->
            val day = i + 1
            val on = day in selected
            // Each pill takes an equal share of the row; the Checkbox role marks it as a toggle
            // for accessibility, while onToggle leaves the actual set change to the caller.
            Box(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .clip(HohoShapes.pill)
                    .background(if (on) c.primary else c.surfaceMuted)
                    .clickable(role = Role.Checkbox) { onToggle(day) },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) c.onPrimary else c.inkMuted, style = HohoTheme.typography.label)
            }
        }
    }
}

/** 라벨과 "시작 – 끝" 시간 한 줄. */
@Composable
fun TimeRangeRow(label: String, fromLabel: String, toLabel: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = HohoTheme.colors.inkMuted, style = HohoTheme.typography.label, modifier = Modifier.weight(1f))
        Text(
            "$fromLabel – $toLabel",
            color = HohoTheme.colors.ink,
            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** 요일 막대 그래프 — 가장 긴 날이 꽉 찬 높이, 오늘([DayBar.isToday])은 primary 색. */
@Composable
fun WeekBarChart(points: List<DayBar>) {
    val c = HohoTheme.colors
    // The largest value is the full height; if every day is 0 or the list is empty, 1 is used so
    // the height division never divides by zero.
    val max = points.maxOfOrNull { it.seconds }?.takeIf { it > 0 } ?: 1L
    val barMax = 96.dp
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HohoSpacing.xs),
        verticalAlignment = Alignment.Bottom,
    ) {
        points.forEach { p ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Height scales with the busiest day: with a max of 7200 s, a 3600 s day is 48 dp
                // of the 96 dp maximum; negative seconds draw as 0.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(barMax * (p.seconds.coerceAtLeast(0).toFloat() / max))
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (p.isToday) c.primary else c.primarySoft),
                )
                Spacer(Modifier.height(HohoSpacing.xxs))
                Text(p.label, color = if (p.isToday) c.ink else c.inkMuted, style = HohoTheme.typography.caption)
            }
        }
    }
}

/**
 * 앱 사용 한 줄 — 글자 아이콘, 이름, 사용 시간(한도가 있으면 "/ 한도"와 막대),
 * [pendingSeconds]가 있으면 요청 중인 시간.
 */
@Composable
fun AppUsageRow(
    name: String,
    colorKey: String,
    usedSeconds: Long,
    limitSeconds: Long? = null,
    pendingSeconds: Long? = null,
) {
    val c = HohoTheme.colors
    Row(Modifier.fillMaxWidth().padding(vertical = HohoSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        // colorKey is passed on as the category that picks the letter icon's colour.
        AppLetterIcon(name, colorKey)
        Spacer(Modifier.width(HohoSpacing.sm))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    name,
                    color = c.ink,
                    style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // Used time alone, or used and limit joined by " / " when a limit exists.
                Text(
                    formatDurationKo(usedSeconds) + (limitSeconds?.let { " / " + formatDurationKo(it) } ?: ""),
                    color = c.inkMuted,
                    style = HohoTheme.typography.label,
                )
            }
            if (limitSeconds != null) {
                Spacer(Modifier.height(6.dp))
                // A thinner BudgetBar with the default 600-second warning, so it turns warn once
                // 10 minutes or less of the limit remain.
                BudgetBar(usedSeconds, limitSeconds, barHeight = 6.dp)
            }
            if (pendingSeconds != null) {
                // Shown in warn colour with a leading plus, as the extra time being asked for.
                Text("+${formatDurationKo(pendingSeconds)} 요청 중", color = c.warn, style = HohoTheme.typography.caption)
            }
        }
    }
}

/** 현재 모드 칩 — [modeIcon] + [modeLabelKo]. */
@Composable
fun ModeChip(mode: String) {
    val c = HohoTheme.colors
    Row(
        Modifier
            .clip(HohoShapes.chip)
            .background(c.surfaceMuted)
            .padding(horizontal = 10.dp, vertical = HohoSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(modeIcon(mode), contentDescription = null, tint = c.ink, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(HohoSpacing.xxs))
        Text(modeLabelKo(mode), color = c.ink, style = HohoTheme.typography.label)
    }
}

/** 앱 아이콘 대신 이름 첫 글자 — 종류 색([categoryColor]) 위에. */
@Composable
fun AppLetterIcon(displayName: String, category: String?, size: Dp = 40.dp) {
    // The same category colour is used twice: at 16% alpha for the background and at full strength
    // for the letter.
    Box(
        Modifier
            .size(size)
            .clip(HohoShapes.input)
            .background(categoryColor(category).copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character of the name; an empty name leaves the box blank.
        Text(
            displayName.take(1),
            color = categoryColor(category),
            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.Bold),
        )
    }
}
