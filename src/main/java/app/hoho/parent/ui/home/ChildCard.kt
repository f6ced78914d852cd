/*
 * Renders one child's summary card on the home screen from a ChildCardModel and an optional
 * CommandProgress. It holds no state of its own and passes every tap to the caller's callbacks.
 * ChildCard chooses one of three layouts: a connect prompt when no device is linked, a compact
 * layout with a budget bar and an offline notice, or a full layout with a budget ring and info
 * tiles. Both device layouts share the location row, the badges and the quick actions. Command
 * steps are added whenever progress is non-null, and the schedule-settings row is placed so that
 * it appears exactly once.
 */
package app.hoho.parent.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.hoho.core.ui.ActionPillStyle
import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.BudgetBar
import app.hoho.core.ui.BudgetRing
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoShapes
import app.hoho.core.ui.HohoTheme
import app.hoho.core.ui.StatusBadge
import app.hoho.core.ui.StatusKind
import app.hoho.core.ui.modeIcon
import app.hoho.core.ui.modeLabelKo
import app.hoho.core.util.formatDurationKo
import app.hoho.parent.logic.CardBadgeKind
import app.hoho.parent.logic.ChildCardModel
import app.hoho.parent.logic.CommandProgress
import app.hoho.parent.logic.ConnectionState
import app.hoho.parent.logic.LocationLine
import app.hoho.parent.ui.common.Avatar
import app.hoho.parent.ui.common.CommandStepsRow
import app.hoho.parent.ui.common.SoftPill

/**
 * 홈 화면의 자녀 카드.
 *
 * 정보 구조: 남은 시간 링 · 배터리 · 현재 모드 · 위치 요약 · 상태 배지 · 빠른 동작.
 * 연결된 기기가 없으면 연결 안내만, compact 모드에서는 예산 막대와 오프라인 안내를 보여 준다.
 */
@Composable
fun ChildCard(
    model: ChildCardModel,
    progress: CommandProgress?,
    onOpen: () -> Unit,
    onOpenSchedule: () -> Unit,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
    onAdd10: () -> Unit,
    onAdd30: () -> Unit,
    onConnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole card surface calls onOpen when tapped. The header is drawn first in every layout,
    // including the no-device prompt.
    HohoCard(modifier = modifier.fillMaxWidth(), onClick = onOpen) {
        Header(model)
        // With no linked device, only guidance text and a connect button follow the header.
        // Budget, location, badges, actions, command steps and the settings row are all skipped,
        // even when progress is non-null.
        if (model.connection == ConnectionState.NoDevice) {
            Spacer(Modifier.size(12.dp))
            Text(
                "자녀 폰에서 호호 자녀 앱으로 다시 연결하면 사용 시간과 위치를 볼 수 있어요.",
                style = HohoTheme.typography.label,
                color = HohoTheme.colors.inkMuted,
            )
            Spacer(Modifier.size(12.dp))
            ActionPill(
                text = "기기 연결하기",
                onClick = onConnect,
                modifier = Modifier.fillMaxWidth(),
                style = ActionPillStyle.Tonal,
            )
            // This returns from the card's content lambda only, ending the card's content here
            // rather than leaving ChildCard by any other path.
            return@HohoCard
        }

        if (model.compact) {
            Spacer(Modifier.size(12.dp))
            // The bar is left out entirely when budgetSeconds is null. The full layout instead
            // still draws its ring, with a fraction of 0.
            model.budgetSeconds?.let { BudgetBar(model.usedSeconds, it) }
            Spacer(Modifier.size(12.dp))
            LocationRow(model.location)
            Badges(model, Modifier.padding(top = 12.dp))
            Spacer(Modifier.size(16.dp))
            QuickActions(model, progress, onLock, onUnlock, onAdd10, onAdd30)
            Spacer(Modifier.size(8.dp))
            Text(
                text = "오프라인이에요. 보낸 명령은 기기가 다시 연결되면 적용돼요.",
                style = HohoTheme.typography.caption,
                color = HohoTheme.colors.inkMuted,
            )
            Spacer(Modifier.size(12.dp))
            // In compact mode the settings row is placed here, before the command steps. As a
            // result, the steps render below it, while the full layout puts them above the row.
            PromiseSettingsRow(onClick = onOpenSchedule)
        } else {
            Spacer(Modifier.size(16.dp))
            RingAndTiles(model)
            Spacer(Modifier.size(16.dp))
            LocationRow(model.location)
            Badges(model, Modifier.padding(top = 12.dp))
            Spacer(Modifier.size(16.dp))
            QuickActions(model, progress, onLock, onUnlock, onAdd10, onAdd30)
        }

        // Command steps appear in both device layouts whenever a progress object exists, including
        // one that carries a send error.
        if (progress != null) {
            Spacer(Modifier.size(10.dp))
            CommandStepsRow(progress)
        }
        // This is the only place the full layout adds the settings row, which keeps compact mode
        // from getting a second copy.
        if (!model.compact) {
            Spacer(Modifier.size(12.dp))
            PromiseSettingsRow(onClick = onOpenSchedule)
        }
    }
}

@Composable
private fun Header(model: ChildCardModel) {
    val c = HohoTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The warning style is on for both Offline and NoDevice, because it is off only when the
        // state is Online.
        Avatar(initial = model.initial, warn = model.connection != ConnectionState.Online)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(model.name, style = HohoTheme.typography.title, color = c.ink, maxLines = 1)
            Text(model.subtitle, style = HohoTheme.typography.caption, color = c.inkMuted, maxLines = 1)
        }
        Spacer(Modifier.width(8.dp))
        // This when is exhaustive over ConnectionState, so a new state needs a branch here.
        // Offline and NoDevice share the Offline badge style, and the wording always comes from
        // model.statusText.
        when (model.connection) {
            ConnectionState.Online -> StatusBadge(StatusKind.Online, text = model.statusText)
            ConnectionState.Offline,
            ConnectionState.NoDevice,
            -> StatusBadge(StatusKind.Offline, text = model.statusText)
        }
        // This chevron carries a spoken description, unlike the decorative chevron in the settings
        // row.
        Icon(
            Icons.Rounded.ChevronRight,
            contentDescription = "자세히 보기",
            tint = c.inkMuted,
            modifier = Modifier.padding(start = 4.dp).size(24.dp),
        )
    }
}

@Composable
private fun PromiseSettingsRow(onClick: () -> Unit) {
    val c = HohoTheme.colors
    val shape = HohoShapes.input
    // clip comes before background and clickable so that the fill and the press ripple follow the
    // input shape. heightIn comes before padding, so the 56dp minimum includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.bg)
            .clickable(
                role = Role.Button,
                onClickLabel = "약속 설정 열기",
                onClick = onClick,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(c.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the row's text and its click label already
            // describe the action.
            Icon(
                Icons.Rounded.EventNote,
                contentDescription = null,
                tint = c.primary,
                modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "약속 설정",
                style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                color = c.ink,
            )
            Text(
                "시간표 · 앱 제한 · 하루 사용 시간",
                style = HohoTheme.typography.caption,
                color = c.inkMuted,
                maxLines = 1,
            )
        }
        Icon(
            Icons.Rounded.ChevronRight,
            contentDescription = null,
            tint = c.inkMuted,
            modifier = Modifier.size(24.dp),
        )
    }
}

@Composable
private fun RingAndTiles(model: ChildCardModel) {
    val c = HohoTheme.colors
    val budget = model.budgetSeconds
    // A null or non-positive budget gives 0f, which avoids dividing by zero. Otherwise the ratio
    // is not clamped: 5400 seconds used of a 3600-second budget passes 1.5f to BudgetRing.
    val fraction = if (budget == null || budget <= 0) 0f else model.usedSeconds.toFloat() / budget
    Row(verticalAlignment = Alignment.CenterVertically) {
        // TalkBack이 링 대신 예산과 사용량을 읽어 준다.
        val remaining = model.remainingSeconds
        // This warns when 600 seconds or less remain, which includes zero or negative values. A
        // null remaining never warns. For example, 540 remaining gives true and 660 gives false.
        val paceWarn = remaining != null && remaining <= 10 * 60L
        BudgetRing(
            fraction = fraction,
            modifier = Modifier.semantics {
                // With a budget the label names both the budget and the usage. Without one it
                // names the usage and says there is no limit. Both durations are formatted with
                // formatDurationKo.
                contentDescription = if (budget != null) {
                    "오늘 ${formatDurationKo(budget)} 중 ${formatDurationKo(model.usedSeconds)} 사용"
                } else {
                    "오늘 ${formatDurationKo(model.usedSeconds)} 사용, 제한 없음"
                }
            },
            size = 124.dp,
            paceWarn = paceWarn,
        ) {
            // The ring's centre shows text the model has already formatted, not values computed
            // from the seconds here.
            Text(model.ringUsedText, style = HohoTheme.typography.title.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold), color = c.ink)
            Text(model.ringBudgetText, style = HohoTheme.typography.caption, color = c.inkMuted)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The remaining-time tile spans the full column. Battery and mode then share the row
            // below it, with equal weights.
            Tile(label = "남은 시간", modifier = Modifier.fillMaxWidth()) {
                Text(
                    model.remainingText,
                    style = HohoTheme.typography.title.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
                    color = c.ink,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Tile(label = "배터리", modifier = Modifier.weight(1f)) {
                    Text(
                        model.batteryText,
                        style = HohoTheme.typography.body.copy(fontWeight = FontWeight.Bold),
                        color = c.ink,
                    )
                }
                Tile(label = "모드", modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            modeIcon(model.mode),
                            contentDescription = null,
                            tint = c.ink,
                            modifier = Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(4.dp))
                        // A null mode is shown as "-", but modeIcon is still called with the null
                        // mode to pick the icon.
                        Text(
                            text = if (model.mode == null) "-" else modeLabelKo(model.mode),
                            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.Bold),
                            color = c.ink,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Tile(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    val c = HohoTheme.colors
    // The caller's modifier, such as weight or fillMaxWidth, is applied first. The padding comes
    // last so that it sits inside the tinted, clipped shape.
    Column(
        modifier = modifier.clip(HohoShapes.input).background(c.bg).padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, style = HohoTheme.typography.caption, color = c.inkMuted)
        content()
    }
}

@Composable
private fun LocationRow(line: LocationLine) {
    val c = HohoTheme.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Only Fresh uses ink-coloured text and shows accuracyText. Stale and Unknown render
        // identically, with the LocationOff icon and muted text.
        when (line) {
            is LocationLine.Fresh -> {
                Icon(Icons.Rounded.Place, contentDescription = null, tint = c.ink, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(line.text, style = HohoTheme.typography.label, color = c.ink, modifier = Modifier.weight(1f))
                Text(line.accuracyText, style = HohoTheme.typography.caption, color = c.inkMuted)
            }
            is LocationLine.Stale -> {
                Icon(Icons.Rounded.LocationOff, contentDescription = null, tint = c.stale, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(line.text, style = HohoTheme.typography.label, color = c.inkMuted, modifier = Modifier.weight(1f))
            }
            is LocationLine.Unknown -> {
                Icon(Icons.Rounded.LocationOff, contentDescription = null, tint = c.stale, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(line.text, style = HohoTheme.typography.label, color = c.inkMuted, modifier = Modifier.weight(1f))
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Badges(model: ChildCardModel, modifier: Modifier = Modifier) {
    // Returning early with no badges avoids emitting an empty FlowRow along with its 12dp top
    // padding.
    if (model.badges.isEmpty()) return
    val c = HohoTheme.colors
    // FlowRow — 배지가 한 줄에 다 들어가지 않으면 다음 줄로 넘긴다.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        model.badges.forEach { badge ->
            SoftPill(
                text = badge.text,
                background = when (badge.kind) {
                    CardBadgeKind.Locked -> c.primarySoft
                    CardBadgeKind.PolicyPending, CardBadgeKind.Unsupported -> c.warnSoft
                    CardBadgeKind.PermissionLost -> c.dangerSoft
                },
            )
        }
    }
}

@Composable
private fun QuickActions(
    model: ChildCardModel,
    progress: CommandProgress?,
    onLock: () -> Unit,
    onUnlock: () -> Unit,
    onAdd10: () -> Unit,
    onAdd30: () -> Unit,
) {
    // Busy means a progress object exists that has neither a send error nor a command id yet. A
    // progress with a sendError, or with a commandId set, re-enables the buttons.
    val busy = progress != null && progress.sendError == null && progress.commandId == null
    // Both conditions must hold. A model that cannot send commands keeps every pill disabled
    // whatever the progress is.
    val enabled = model.canSendCommands && !busy
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // All four pills share one enabled flag, so lock, unlock and both time additions are
            // always enabled or disabled together.
            ActionPill("지금 제한", onLock, Modifier.weight(1f), ActionPillStyle.Primary, enabled = enabled)
            ActionPill("제한 해제", onUnlock, Modifier.weight(1f), ActionPillStyle.Outline, enabled = enabled)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ActionPill("+10분", onAdd10, Modifier.weight(1f), ActionPillStyle.Tonal, enabled = enabled)
            ActionPill("+30분", onAdd30, Modifier.weight(1f), ActionPillStyle.Tonal, enabled = enabled)
        }
    }
}
