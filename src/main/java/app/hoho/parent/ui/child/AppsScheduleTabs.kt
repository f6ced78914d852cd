/*
 * Renders the apps and schedule tabs of a child's detail screen from ChildDetailState. Neither tab
 * changes the policy itself: every control builds a transform, either PolicyPayload to
 * PolicyPayload passed to onEdit or List<ScheduleCard> to List<ScheduleCard> passed to
 * onEditSchedule, using helpers such as withAppLimit, withDailyBudget and updateCard, and the
 * caller applies it. Only dialog state lives here: whether a LimitRow dialog or category menu is
 * open and which time is being picked, so dismissing a dialog changes nothing.
 */
package app.hoho.parent.ui.child

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hoho.core.api.AppCategory
import app.hoho.core.api.HohoMode
import app.hoho.core.api.InstalledApp
import app.hoho.core.api.PolicyPayload
import app.hoho.core.ui.AppLetterIcon
import app.hoho.core.ui.DayPills
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoShapes
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.core.ui.ModeChip
import app.hoho.core.ui.SectionHeader
import app.hoho.core.ui.TimeRangeRow
import app.hoho.core.ui.categoryLabelKo
import app.hoho.core.util.formatMinutesKo
import app.hoho.parent.logic.BUDGET_MAX_MINUTES
import app.hoho.parent.logic.BUDGET_MIN_MINUTES
import app.hoho.parent.logic.BUDGET_STEP_MINUTES
import app.hoho.parent.logic.ScheduleCard
import app.hoho.parent.logic.addCustomCard
import app.hoho.parent.logic.appLimitMinutes
import app.hoho.parent.logic.categoryLimitMinutes
import app.hoho.parent.logic.categoryOf
import app.hoho.parent.logic.removeCard
import app.hoho.parent.logic.scheduleCardError
import app.hoho.parent.logic.scheduleSubtitle
import app.hoho.parent.logic.toggleDay
import app.hoho.parent.logic.updateCard
import app.hoho.parent.logic.withAppCategory
import app.hoho.parent.logic.withAppLimit
import app.hoho.parent.logic.withBlocked
import app.hoho.parent.logic.withCategoryLimit
import app.hoho.parent.logic.withDailyBudget
import app.hoho.parent.logic.withExempt
import app.hoho.parent.ui.common.EmptyState
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.HohoSwitch
import app.hoho.parent.ui.common.SectionLabel
import kotlin.math.roundToInt

// region Apps
/**
 * 앱 탭. 정책 draft 가 없으면 비워 둔다(오류는 ChildDetailScreen 이 탭 아래에 표시).
 * 모든 변경은 [onEdit]로 draft 에 쌓이고 저장 바에서 저장한다.
 *  1) 설치된 앱 — 앱마다 종류, 하루 한도([LimitDialog]), 차단, 예외. 목록을 못 받았으면
 *     ErrorCard(다시 시도)와 이전 목록.
 *  2) 종류별 하루 한도 — AppCategory 순서로 종류마다 한도.
 */
@Composable
fun AppsTab(s: ChildDetailState, onEdit: ((PolicyPayload) -> PolicyPayload) -> Unit, onRetry: () -> Unit) {
    val draft = s.draft
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(HohoSpacing.screenHorizontal),
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
    ) {
        // Returning from the LazyColumn builder leaves the list empty, so nothing shows until a
        // draft exists.
        if (draft == null) return@LazyColumn

        // 1) 설치된 앱
        item { SectionHeader(title = "설치된 앱") }
        // The error card appears above whatever apps were loaded earlier, and its retry goes to
        // onRetry.
        s.appsError?.let { error -> item { ErrorCard(message = error, onRetry = onRetry) } }
        // The empty message needs both no apps and no error, so an error never shows alongside it.
        if (s.apps.isEmpty() && s.appsError == null) {
            item { EmptyState(emoji = "📱", message = "아직 기기에서 받은 앱 목록이 없어요") }
        }
        // Keying by package name keeps each row's remembered menu state with its app when the list
        // reorders or changes.
        items(s.apps, key = { it.packageName }) { app ->
            AppPolicyRow(app, draft, onEdit)
        }

        // 2) 종류별 하루 한도
        item { SectionHeader(title = "종류별 하루 한도") }
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                // One row per category in AppCategory declaration order; the wire string is what
                // both the label lookup and the policy helpers receive.
                for (category in AppCategory.entries) {
                    LimitRow(
                        label = categoryLabelKo(category.wire),
                        dialogTitle = "${categoryLabelKo(category.wire)} 하루 한도",
                        minutes = draft.categoryLimitMinutes(category.wire),
                        onLimit = { minutes -> onEdit { it.withCategoryLimit(category.wire, minutes) } },
                    )
                }
            }
        }
    }
}

/** 앱 한 개 — 글자 아이콘·이름·종류 선택, 하루 한도, 차단·예외 스위치. */
@Composable
private fun AppPolicyRow(app: InstalledApp, draft: PolicyPayload, onEdit: ((PolicyPayload) -> PolicyPayload) -> Unit) {
    val c = HohoTheme.colors
    // The guardian's choice in the policy wins over the category the device reported.
    val category = draft.categoryOf(app.packageName, app.category)
    // Open state of this row's category menu; it is remembered per row, so each app has its own.
    var categoryMenu by remember { mutableStateOf(false) }
    HohoCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppLetterIcon(displayName = app.displayName, category = category)
            Spacer(Modifier.width(12.dp))
            Text(
                text = app.displayName,
                color = c.ink,
                style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The Box anchors the DropdownMenu to the category button so the menu opens next to
            // it.
            Box {
                TextButton(onClick = { categoryMenu = true }) {
                    Text(text = categoryLabelKo(category), color = c.primary, style = HohoTheme.typography.label)
                }
                DropdownMenu(expanded = categoryMenu, onDismissRequest = { categoryMenu = false }) {
                    // Picking an option closes the menu and records that option's wire value as
                    // the app's category in the draft.
                    for (option in AppCategory.entries) {
                        DropdownMenuItem(
                            text = { Text(text = categoryLabelKo(option.wire)) },
                            onClick = {
                                categoryMenu = false
                                onEdit { it.withAppCategory(app.packageName, option.wire) }
                            },
                        )
                    }
                }
            }
        }
        // A null from appLimitMinutes shows as no limit; the picked value, null included, goes to
        // withAppLimit.
        LimitRow(
            label = "하루 한도",
            dialogTitle = "${app.displayName} 하루 한도",
            minutes = draft.appLimitMinutes(app.packageName),
            onLimit = { minutes -> onEdit { it.withAppLimit(app.packageName, minutes) } },
        )
        // On and off follow membership of the package in draft.blockedApps; the new value goes to
        // withBlocked.
        SwitchRow("차단", app.packageName in draft.blockedApps) { blocked ->
            onEdit { it.withBlocked(app.packageName, blocked) }
        }
        // Exempt is a separate switch with its own set, draft.exemptApps, and its own helper,
        // withExempt.
        SwitchRow("예외 — 한도에서 빼기", app.packageName in draft.exemptApps) { exempt ->
            onEdit { it.withExempt(app.packageName, exempt) }
        }
    }
}

/** 라벨 · 현재 한도(없으면 "제한 없음") — 누르면 [LimitDialog]. */
@Composable
private fun LimitRow(label: String, dialogTitle: String, minutes: Int?, onLimit: (Int?) -> Unit) {
    val c = HohoTheme.colors
    // Dialog visibility only; the limit itself stays in the draft and reaches it through onLimit.
    var editing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text = label, color = c.ink, style = HohoTheme.typography.body, modifier = Modifier.weight(1f))
        TextButton(onClick = { editing = true }) {
            Text(
                text = minutes?.let { "하루 " + formatMinutesKo(it) } ?: "제한 없음",
                color = c.primary,
                style = HohoTheme.typography.label,
            )
        }
    }
    // Confirm closes the dialog before passing the pick on; dismiss only closes it and drops the
    // pick, leaving the draft as it was.
    if (editing) {
        LimitDialog(
            title = dialogTitle,
            initialMinutes = minutes,
            onDismiss = { editing = false },
            onConfirm = { picked ->
                editing = false
                onLimit(picked)
            },
        )
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = HohoTheme.colors.ink,
            style = HohoTheme.typography.body,
            modifier = Modifier.weight(1f),
        )
        // Only the switch takes taps; the label is not clickable.
        HohoSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
// endregion

// region Schedule
/**
 * 시간표 탭. 정책 draft 가 없으면 비워 둔다(오류는 ChildDetailScreen 이 탭 아래에 표시).
 *  1) 하루 사용 한도 — 스위치를 끄면 제한 없음(null), 켜면 슬라이더
 *     (BUDGET_MIN_MINUTES..BUDGET_MAX_MINUTES, BUDGET_STEP_MINUTES 단위).
 *  2) 시간대 카드 — 프리셋 3개와 커스텀 카드. 켜기/끄기, 요일, 시작·종료 시각,
 *     커스텀 카드의 모드와 삭제. 잘못된 카드는 사유를 카드 안에 보여 준다.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ScheduleTab(
    s: ChildDetailState,
    onEdit: ((PolicyPayload) -> PolicyPayload) -> Unit,
    onEditSchedule: ((List<ScheduleCard>) -> List<ScheduleCard>) -> Unit,
    onRetry: () -> Unit,
) {
    val c = HohoTheme.colors
    val draft = s.draft
    // The open time picker, if any: which card, which end of its range and the time to start from;
    // null means no dialog.
    var timeEdit by remember { mutableStateOf<TimeEdit?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(HohoSpacing.screenHorizontal),
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
    ) {
        // As in the apps tab, the list stays empty with no draft.
        if (draft == null) return@LazyColumn

        // 1) 하루 사용 한도
        item {
            // A null budget means no daily limit; the switch, the headline and whether the slider
            // shows all follow it.
            val budget = draft.dailyBudgetMinutes
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                SwitchRow("하루 사용 한도", budget != null) { on ->
                    // Turning the budget back on starts from the default budget.
                    onEdit { it.withDailyBudget(if (on) PolicyPayload().dailyBudgetMinutes else null) }
                }
                // The headline shows the budget formatted by formatMinutesKo, or no limit when it
                // is null.
                Text(
                    text = budget?.let { "하루 " + formatMinutesKo(it) } ?: "제한 없음",
                    color = c.ink,
                    style = HohoTheme.typography.headline,
                )
                if (budget != null) {
                    // Each drag step writes a rounded whole-minute budget into the draft, so the
                    // draft, not slider state, holds the value.
                    Slider(
                        value = budget.toFloat(),
                        onValueChange = { v -> onEdit { it.withDailyBudget(v.roundToInt()) } },
                        valueRange = BUDGET_MIN_MINUTES.toFloat()..BUDGET_MAX_MINUTES.toFloat(),
                        steps = (BUDGET_MAX_MINUTES - BUDGET_MIN_MINUTES) / BUDGET_STEP_MINUTES - 1,
                        colors = SliderDefaults.colors(
                            thumbColor = c.primary,
                            activeTrackColor = c.primary,
                            inactiveTrackColor = c.surfaceMuted,
                        ),
                    )
                }
            }
        }

        // 2) 시간대 카드
        item {
            // The add action changes the card list through addCustomCard, not the policy draft.
            SectionHeader(
                title = "시간표",
                actionLabel = "시간대 추가",
                onAction = { onEditSchedule { it.addCustomCard() } },
            )
        }
        // Keyed by entry id so each card keeps its composition when cards are added or removed.
        items(s.scheduleCards, key = { it.entry.id }) { card ->
            val entry = card.entry
            // Turns a transform of this one card into a list transform through updateCard with
            // this card's id.
            val edit = { transform: (ScheduleCard) -> ScheduleCard -> onEditSchedule { it.updateCard(entry.id, transform) } }
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                // Header row: mode chip and subtitle on the left, then a delete button for custom
                // cards, then the on switch.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        ModeChip(mode = entry.mode)
                        Text(text = scheduleSubtitle(entry), color = c.inkMuted, style = HohoTheme.typography.caption)
                    }
                    // Only custom cards can be deleted; presets have no delete button.
                    if (card.custom) {
                        TextButton(onClick = { onEditSchedule { it.removeCard(entry.id) } }) {
                            Text(text = "삭제", color = c.danger, style = HohoTheme.typography.label)
                        }
                    }
                    // Turning a card off only changes enabled, so its days, times and mode survive
                    // being turned back on.
                    HohoSwitch(checked = card.enabled, onCheckedChange = { on -> edit { it.copy(enabled = on) } })
                }
                // A card that is off is left out of the schedule on save, so only cards that are on
                // show their editors.
                if (card.enabled) {
                    if (card.custom) {
                        Spacer(Modifier.height(12.dp))
                        SectionLabel("모드")
                        Spacer(Modifier.height(4.dp))
                        // The mode picker appears for custom cards only; presets keep the mode
                        // they have.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Every HohoMode is offered; tapping one rewrites the entry's mode
                            // with that mode's wire value.
                            for (mode in HohoMode.entries) {
                                // The chosen mode gets a primary outline.
                                Box(
                                    Modifier
                                        .clip(HohoShapes.chip)
                                        .border(2.dp, if (mode.wire == entry.mode) c.primary else c.surface, HohoShapes.chip)
                                        .clickable { edit { it.copy(entry = it.entry.copy(mode = mode.wire)) } },
                                ) { ModeChip(mode = mode.wire) }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Days come from the entry as a set; toggleDay on the entry decides whether a
                    // day is added or removed.
                    DayPills(selected = entry.days.toSet(), onToggle = { day -> edit { it.copy(entry = it.entry.toggleDay(day)) } })
                    Spacer(Modifier.height(12.dp))
                    // A tap edits the start time, then the end time.
                    Box(Modifier.clickable { timeEdit = TimeEdit(entry.id, isStart = true, initial = entry.start) }) {
                        TimeRangeRow(label = "시간", fromLabel = entry.start, toLabel = entry.end)
                    }
                    // A non-null result from scheduleCardError shows in danger colour below the
                    // time row; disabled cards never show it, since this block is skipped for
                    // them.
                    scheduleCardError(card)?.let { error ->
                        Spacer(Modifier.height(8.dp))
                        Text(text = error, color = c.danger, style = HohoTheme.typography.caption)
                    }
                }
            }
        }
    }

    // The key gives the end-time picker fresh state after the start-time one.
    timeEdit?.let { te -> key(te) {
        // The title, the starting time and where the confirmed time goes all depend on te.isStart.
        TimePickerDialog(
            title = if (te.isStart) "시작 시각" else "종료 시각",
            initial = te.initial,
            onDismiss = { timeEdit = null },
            onConfirm = { time ->
                onEditSchedule { cards ->
                    cards.updateCard(te.id) {
                        // Writes the picked string into the start or end of the entry whose id
                        // matches te.id.
                        it.copy(entry = if (te.isStart) it.entry.copy(start = time) else it.entry.copy(end = time))
                    }
                }
                // After the start time comes the end time of the same card.
                timeEdit = if (te.isStart) {
                    // Reads the end from s, the state this composition saw; the pick above only
                    // changed the start, so that end is still current. If the card is gone, null
                    // closes the picker.
                    s.scheduleCards.firstOrNull { it.entry.id == te.id }?.let { TimeEdit(te.id, isStart = false, initial = it.entry.end) }
                } else null
            },
        )
    } }
}
// endregion
