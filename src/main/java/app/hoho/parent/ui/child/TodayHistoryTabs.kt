/*
 * Draws the two child-detail tabs as lazy columns built fresh from the passed-in ChildSummary and
 * ChildDetailState on each recomposition, with no state of their own. TodayTab shows a single
 * error card when usage is missing. Otherwise it stacks totals against the budget, an optional
 * weekly chart and one card holding the category split and per-app rows drawn by UsageRow.
 * HistoryTab compares the server policy version with the version the device has applied, then
 * lists recent commands through CommandRow. The retry and refresh callbacks are only handed to
 * buttons and are never called directly.
 */
package app.hoho.parent.ui.child

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.hoho.core.api.ChildSummary
import app.hoho.core.api.Command
import app.hoho.core.api.PolicyPayload
import app.hoho.core.api.UsageItem
import app.hoho.core.api.UsageResponse
import app.hoho.core.ui.AppLetterIcon
import app.hoho.core.ui.BudgetBar
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoColors
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.core.ui.SectionHeader
import app.hoho.core.ui.StatusBadge
import app.hoho.core.ui.StatusKind
import app.hoho.core.ui.WeekBarChart
import app.hoho.core.ui.categoryColor
import app.hoho.core.ui.categoryLabelKo
import app.hoho.core.util.formatDurationKo
import app.hoho.core.util.formatRelativeKo
import app.hoho.parent.logic.appLimitMinutes
import app.hoho.parent.logic.categoryLimitMinutes
import app.hoho.parent.logic.commandHistoryLabel
import app.hoho.parent.logic.commandResultNote
import app.hoho.parent.logic.commandStatusLabel
import app.hoho.parent.logic.usageComparisonText
import app.hoho.parent.logic.weekBars
import app.hoho.parent.ui.common.EmptyState
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.SoftPill

/** 표시용 카테고리 분포 순서. */
private val CATEGORY_ORDER = listOf("game", "video", "study", "sns", "other")

// region Today
/**
 * 오늘 탭. 사용 기록이 없으면 ErrorCard 만 표시.
 *  1) 총량 + 예산 — 예산이 있으면 라벨에 "예산 X", 없으면 "예산 없음".
 *     countedSeconds != totalSeconds 면 "예산에서 차감된 시간 N" 캡션 함께.
 *     어제 대비 문구가 있으면 소프트 필: 어제보다 같거나 적으면 safe 톤, 많으면 warn 톤.
 *  2) 7일 막대 — 평균 요약("평균 Y")과 WeekBarChart.
 *  3) 카테고리 분포 — CATEGORY_ORDER 순서로 사용 시간이 0 보다 큰 카테고리만
 *     비율 바 + 라벨 칩으로 표시. 하나도 없으면 "오늘은 아직 사용 기록이 없어요".
 *  4) 앱별 사용 목록 — usage.items 를 UsageRow 로.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TodayTab(child: ChildSummary?, s: ChildDetailState, onRetry: () -> Unit) {
    // Colors, usage and the policy payload are read once at the top so every item lambda below
    // captures the same snapshot; policy may be null, and UsageRow copes with that.
    val c = HohoTheme.colors
    val usage = s.usage
    val policy = s.policy?.payload
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(HohoSpacing.screenHorizontal),
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
    ) {
        // With no usage the column holds only the error card; return@LazyColumn leaves the builder
        // lambda, so none of the sections below are added. A null usageError falls back to the
        // fixed message.
        if (usage == null) {
            item { ErrorCard(message = s.usageError ?: "사용 기록을 불러오지 못했어요", onRetry = onRetry) }
            return@LazyColumn
        }

        // 1) 총량 + 예산
        item {
            // The budget comes from the child summary, not from usage, so a null child or missing
            // today data shows the no-budget label even when usage loaded.
            val budget = child?.today?.budgetSeconds
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = if (budget != null) "오늘 사용 · 예산 ${formatDurationKo(budget)}"
                    else "오늘 사용 · 예산 없음",
                    color = c.inkMuted,
                    style = HohoTheme.typography.label,
                )
                Text(
                    text = formatDurationKo(usage.totalSeconds),
                    color = c.ink,
                    style = HohoTheme.typography.display,
                )
                // The counted-time caption appears only when the two totals differ, e.g. total
                // 3600 and counted 2400 adds a line for 2400 seconds; equal values hide it.
                if (usage.countedSeconds != usage.totalSeconds) {
                    Text(
                        text = "예산에서 차감된 시간 ${formatDurationKo(usage.countedSeconds)}",
                        color = c.inkMuted,
                        style = HohoTheme.typography.caption,
                    )
                }
                // 어제 대비 소프트 필
                usageComparisonText(usage.totalSeconds, usage.yesterdayTotalSeconds)?.let { cmp ->
                    val pillBg = if (usage.totalSeconds <= (usage.yesterdayTotalSeconds ?: 0L)) {
                        // A missing yesterday total counts as 0 here, so any positive today total
                        // takes the warn tone and a zero total takes the safe tone; the pill
                        // itself appears only when usageComparisonText returns non-null.
                        c.safeSoft
                    } else c.warnSoft
                    SoftPill(text = cmp, background = pillBg, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }

        // 2) 7일 막대
        if (usage.week.isNotEmpty()) {
            item {
                HohoCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            text = "최근 7일",
                            color = c.ink,
                            style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.weight(1f),
                        )
                        // The average covers however many entries week holds, and toLong
                        // truncates, e.g. 100, 200 and 250 give 183.33, shown as 183 seconds; the
                        // isNotEmpty guard above keeps the average from running on an empty list.
                        val avg = usage.week.map { w -> w.totalSeconds }.average().toLong()
                        Text(
                            text = "평균 ${formatDurationKo(avg)}",
                            color = c.inkMuted,
                            style = HohoTheme.typography.caption,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The chart points come from weekBars, which receives both the week entries
                    // and the usage's local date.
                    WeekBarChart(points = weekBars(usage.week, usage.localDate))
                }
            }
        }

        // 3) 카테고리 분포 비율 바 + 4) 앱별 목록
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                // Only categories named in CATEGORY_ORDER are shown, in that order, and zero or
                // missing ones are dropped, e.g. {video=1200, game=600, foo=300} becomes
                // [(game,600), (video,1200)].
                val entries = CATEGORY_ORDER
                    .map { it to (usage.byCategory[it] ?: 0L) }
                    .filter { it.second > 0 }
                if (entries.isEmpty()) {
                    Text(
                        text = "오늘은 아직 사용 기록이 없어요",
                        color = c.inkMuted,
                        style = HohoTheme.typography.body,
                    )
                } else {
                    // 한 줄 비율 바: 카테고리별 비중만큼 가중치 구간.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(12.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .semantics {
                                // The bar segments carry no text, so screen readers get the same
                                // label and duration pairs that the chips below show.
                                contentDescription = "카테고리 분포: " + entries.joinToString(", ") {
                                    "${categoryLabelKo(it.first)} ${formatDurationKo(it.second)}"
                                }
                            },
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        for ((cat, sec) in entries) {
                            // Each segment's weight is its seconds, so widths are proportional,
                            // e.g. game 600 and video 1200 take one third and two thirds of the
                            // width left after the 2dp gaps; Compose rejects non-positive weights,
                            // which the > 0 filter rules out.
                            Box(
                                modifier = Modifier
                                    .weight(sec.toFloat())
                                    .fillMaxHeight()
                                    .background(categoryColor(cat)),
                            )
                        }
                    }
                    // This spacer and the chip row below use the same entries list, so chips match
                    // the bar segments color for color and in the same order.
                    Spacer(Modifier.height(10.dp))
                    // 라벨 칩 줄
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        for ((cat, sec) in entries) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(categoryColor(cat)),
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = "${categoryLabelKo(cat)} ${formatDurationKo(sec)}",
                                    color = c.inkMuted,
                                    style = HohoTheme.typography.caption,
                                )
                            }
                        }
                    }
                }

                // 앱별 사용 목록
                if (usage.items.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // maxOf throws on an empty list, so it sits inside the isNotEmpty check; the
                    // busiest app's seconds become the bar denominator for rows without an app
                    // limit.
                    val maxAppSec = usage.items.maxOf { it.secondsUsed }
                    for (item in usage.items) {
                        // App rows are drawn inline inside the same card rather than as separate
                        // lazy items, so the whole list is composed together.
                        UsageRow(item = item, policy = policy, maxSeconds = maxAppSec)
                    }
                }
            }
        }
    }
}

/**
 * Draws one app line: icon, name with exempt or blocked pills, used time, optional limit text and
 * a thin bar. The text limit and the bar denominator follow different rules: the text can use a
 * category limit, but the bar uses only an app limit and otherwise falls back to maxSeconds.
 */
@Composable
private fun UsageRow(item: UsageItem, policy: PolicyPayload?, maxSeconds: Long) {
    val c = HohoTheme.colors
    // With a null policy both flags are false and both limit lookups are null, so the row shows no
    // pills, no limit text and a bar measured against maxSeconds.
    val exempt = policy?.exemptApps?.contains(item.packageName) == true
    val blocked = policy?.blockedApps?.contains(item.packageName) == true
    // 한도: 앱별 한도 우선, 없으면 카테고리 한도, 예외 앱이면 한도 없음.
    val appLimitMin = policy?.appLimitMinutes(item.packageName)
    val catLimitMin = policy?.categoryLimitMinutes(item.category)
    // Cases are checked in order: an exempt app shows no limit even if it has one; an app limit of
    // 30 minutes shows formatDurationKo(1800); with only a category limit of 60 minutes, the
    // category label and formatDurationKo(3600) are shown.
    val limitText: String? = when {
        exempt -> null
        appLimitMin != null -> "/ " + formatDurationKo(appLimitMin * 60L)
        catLimitMin != null -> "/ " + categoryLabelKo(item.category) + " " + formatDurationKo(catLimitMin * 60L)
        else -> null
    }
    // Category limits never feed the bar, so a category-limited app gets a bar relative to the
    // busiest app rather than to its category limit.
    val barLimitSeconds: Long? = if (exempt) null else appLimitMin?.let { it * 60L }

    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppLetterIcon(displayName = item.displayName, category = item.category)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize only when space
                // runs out, while the Spacer's weight below pushes the duration to the right edge.
                Text(
                    text = item.displayName,
                    color = c.ink,
                    style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // An app can be both exempt and blocked, in which case both pills appear side by
                // side.
                if (exempt) SoftPill("예외", c.safeSoft, Modifier.padding(start = 6.dp))
                if (blocked) SoftPill("차단", c.surfaceMuted, Modifier.padding(start = 6.dp))
                Spacer(Modifier.weight(1f))
                Text(
                    text = formatDurationKo(item.secondsUsed),
                    color = c.ink,
                    style = HohoTheme.typography.label.copy(fontWeight = FontWeight.SemiBold),
                )
                limitText?.let {
                    Text(
                        text = " $it",
                        color = c.inkMuted,
                        style = HohoTheme.typography.label,
                        maxLines = 1,
                    )
                }
            }
            // With maxSeconds as the denominator the busiest app fills its bar, e.g. 1800 used
            // against a max of 3600 shows half. The 600-second warn threshold is passed only when
            // an app limit is the denominator; otherwise -1 is passed.
            Spacer(Modifier.height(6.dp))
            // BudgetBar 축소판(6dp): 앱 한도가 있으면 그 분모, 없으면 목록 최다 앱 대비 상대 막대.
            BudgetBar(
                usedSeconds = item.secondsUsed,
                budgetSeconds = barLimitSeconds ?: maxSeconds,
                warnThresholdSeconds = if (barLimitSeconds != null) 600L else -1L,
                barHeight = 6.dp,
            )
        }
    }
}
// endregion

// region History
/**
 * 기록 탭.
 *  1) 정책 버전 블록 — 서버 버전 / 기기 적용 버전, 마지막 변경 시각.
 *  2) 적용 상태 — appliedVersion >= version 이면 StatusBadge(Applied), 아니면 Pending "적용 대기".
 *  3) 적용 대기 설명 문장 — 기기가 다음 연결 때 새 정책을 받는다는 안내.
 *  4) 최근 명령 — 새로고침 헤더, 명령 목록(비어 있으면 빈 상태), 하단 안내 버튼.
 */
@Composable
fun HistoryTab(child: ChildSummary?, s: ChildDetailState, onRefresh: () -> Unit) {
    // HistoryTab builds one column: a policy version card, a command header with refresh, the
    // command rows or an empty state, and a refresh footer.
    val c = HohoTheme.colors
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(HohoSpacing.screenHorizontal),
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
    ) {
        // 1) 정책 버전 블록
        item {
            HohoCard(modifier = Modifier.fillMaxWidth()) {
                // Versions and the badge come from the child summary's policy, while the
                // last-change time comes from s.policy, so the two parts can come from different
                // loads.
                val p = child?.policy
                Text(
                    text = "정책 버전",
                    color = c.ink,
                    style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A null policy prints v0 for both versions but shows no badge and no
                        // explanation, since those parts require p != null.
                        Text(
                            text = "서버 v${p?.version ?: 0} · 기기 적용 v${p?.appliedVersion ?: 0}",
                            color = c.ink,
                            style = HohoTheme.typography.title,
                        )
                        formatRelativeKo(s.policy?.updatedAt)?.let { rel ->
                            Text(
                                text = "마지막 변경 $rel",
                                color = c.inkMuted,
                                style = HohoTheme.typography.caption,
                            )
                        }
                    }
                    // 2) 적용 상태 뱃지
                    if (p != null) {
                        // The device counts as up to date when its applied version equals or
                        // exceeds the server's, e.g. server 5 and applied 6 shows Applied, while
                        // server 5 and applied 4 shows Pending.
                        if (p.appliedVersion >= p.version) {
                            StatusBadge(kind = StatusKind.Applied)
                        } else {
                            StatusBadge(kind = StatusKind.Pending, text = "적용 대기")
                        }
                    }
                }
                // 3) 적용 대기 설명 문장
                if (p != null && p.appliedVersion < p.version) {
                    // This condition is the opposite of the Applied check above, so the
                    // explanation appears exactly when the Pending badge does.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "기기가 다음에 서버와 연결될 때 새 정책을 받아요. 오프라인이면 마지막 정책으로 동작해요.",
                        color = c.inkMuted,
                        style = HohoTheme.typography.caption,
                    )
                }
            }
        }

        // 4) 최근 명령
        item {
            SectionHeader(
                title = "최근 명령",
                actionLabel = "새로고침",
                onAction = onRefresh,
            )
        }
        // The empty state is a separate item; items over an empty list adds nothing, so the two
        // never show together.
        if (s.commands.isEmpty()) {
            item { EmptyState(emoji = "📭", message = "아직 보낸 명령이 없어요") }
        }
        // Keying by commandId keeps row identity stable across refreshes; LazyColumn keys must be
        // unique, so duplicate ids in the list would fail at runtime.
        items(s.commands, key = { it.commandId }) { cmd ->
            CommandRow(cmd, c)
        }

        item {
            // Tapping the footer calls the same onRefresh as the header action.
            TextButton(
                onClick = onRefresh,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = "명령 기록은 최근 20건까지 보여요",
                    color = c.inkMuted,
                    style = HohoTheme.typography.caption,
                )
            }
        }
    }
}

/** 명령 1건 — 종류와 요청 시각, 오른쪽에 상태, 실패·안내 메모는 아래 줄에. */
@Composable
private fun CommandRow(cmd: Command, c: HohoColors) {
    // Failure takes the danger tone for both the status and its note; every other note is muted.
    val failed = cmd.status == "failed"
    // One card per command: label and relative request time on the left, the status on the right,
    // and an optional note below. Only the exact status "failed" switches to the danger color.
    HohoCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = commandHistoryLabel(cmd),
                    color = c.ink,
                    style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                )
                // The time line is left out when formatRelativeKo returns null for the request
                // timestamp.
                formatRelativeKo(cmd.requestedAt)?.let { rel ->
                    Text(text = rel, color = c.inkMuted, style = HohoTheme.typography.caption)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The status text is built from both status and resultReason, so the same status can
            // read differently depending on the reason.
            Text(
                text = commandStatusLabel(cmd.status, cmd.resultReason),
                color = if (failed) c.danger else c.ink,
                style = HohoTheme.typography.label.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // The note row, with its spacer, is added only when commandResultNote returns non-null for
        // this status and reason.
        commandResultNote(cmd.status, cmd.resultReason)?.let { note ->
            Spacer(Modifier.height(6.dp))
            Text(
                text = note,
                color = if (failed) c.danger else c.inkMuted,
                style = HohoTheme.typography.caption,
            )
        }
    }
}
// endregion
