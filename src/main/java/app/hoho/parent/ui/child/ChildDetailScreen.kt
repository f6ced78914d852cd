/*
 * Builds a child's detail screen: a top bar showing whether the policy has been applied, a
 * four-way tab strip, the body of the chosen tab, and a save bar and error card below it. A view
 * model keyed per child holds the child and UI state as flows. The screen collects those flows and
 * passes the view model's methods down as callbacks. The chosen tab is kept with rememberSaveable,
 * and draft edits live in the view model.
 */
package app.hoho.parent.ui.child

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.ActionPillStyle
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.core.ui.StatusBadge
import app.hoho.core.ui.StatusKind
import app.hoho.parent.ui.common.BackTopBar
import app.hoho.parent.ui.common.EmptyText
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.LoadingBox
import app.hoho.parent.ui.common.MessageEffect
import app.hoho.parent.ui.common.SegmentedTabs
import app.hoho.parent.ui.common.appContainer

/**
 * Index of the schedule tab in TABS. It also changes the title and turns on the save bar, so it
 * must match the order of TABS.
 */
const val CHILD_TAB_SCHEDULE = 2

private val TABS = listOf("오늘", "앱", "시간표", "기록")

/** 자녀 상세 — 오늘 / 앱 / 시간표 / 기록. */
@Composable
fun ChildDetailScreen(
    childId: String,
    onBack: () -> Unit,
    initialTab: Int = 0,
) {
    val container = appContainer()
    // Keying by child id gives each child its own view model instance, so opening another child
    // does not show the previous child's state.
    val vm: ChildDetailViewModel = viewModel(
        key = "child-$childId",
        factory = viewModelFactory { initializer { ChildDetailViewModel(container, childId) } },
    )
    val child by vm.child.collectAsState()
    val state by vm.state.collectAsState()
    // An out-of-range initialTab is clamped, e.g. 7 becomes 3 (history) and -1 becomes 0.
    var tab by rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, TABS.lastIndex)) }
    MessageEffect(state.message, vm::consumeMessage)
    val name = child?.name.orEmpty()

    Column(Modifier.fillMaxSize()) {
        BackTopBar(if (tab == CHILD_TAB_SCHEDULE) "${name}의 약속" else name, onBack) {
            // The badge appears only when a device is linked and a policy exists; version 5 with
            // appliedVersion 4 shows the pending badge.
            child?.takeIf { it.device != null }?.policy?.let { st ->
                if (st.appliedVersion >= st.version) {
                    StatusBadge(StatusKind.Applied, text = "정책 v${st.version} 적용됨")
                } else {
                    StatusBadge(StatusKind.Pending, text = "정책 v${st.version} 적용 대기")
                }
            }
        }
        SegmentedTabs(TABS, tab, { tab = it }, Modifier.padding(horizontal = HohoSpacing.screenHorizontal))

        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // This check comes before loading, so a loaded child without a device never shows
                // the spinner or any tab, while a child that is still null falls through.
                child != null && child?.device == null ->
                    EmptyText("연결된 기기가 없어요. 설정에서 자녀 기기를 연결해 주세요.",
                        Modifier.padding(HohoSpacing.screenHorizontal))
                state.loading -> LoadingBox()
                else -> when (tab) {
                    0 -> TodayTab(child, state, vm::load)
                    1 -> AppsTab(state, vm::editPolicy, vm::load)
                    CHILD_TAB_SCHEDULE -> ScheduleTab(state, vm::editPolicy, vm::editSchedule, vm::load)
                    else -> HistoryTab(child, state, vm::refreshCommands)
                }
            }
        }
        // 저장 바 — draft 가 있을 때만 (앱/시간표 탭).
        if (tab == 1 || tab == CHILD_TAB_SCHEDULE) {
            // The bar appears only on the apps and schedule tabs, and only once a draft exists.
            if (state.draft != null) SaveBar(name, state.dirty, state.saving, vm::save, vm::discard)
        }
        // Errors are hidden on the today tab and while loading; the card's action reloads.
        if (state.error != null && !state.loading && tab != 0) ErrorCard(
            state.error!!,
            Modifier
                .padding(horizontal = HohoSpacing.screenHorizontal, vertical = 8.dp),
            vm::load,
        )
    }
}

@Composable
private fun SaveBar(name: String, dirty: Boolean, saving: Boolean, onSave: () -> Unit, onDiscard: () -> Unit) {
    Column {
        HorizontalDivider(color = HohoTheme.colors.line)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = HohoSpacing.screenHorizontal, vertical = 12.dp),
        ) {
            // Discard is offered only for unsaved changes with no save running.
            if (dirty && !saving) {
                ActionPill("되돌리기", onDiscard, Modifier.padding(end = 8.dp), ActionPillStyle.Outline)
            }
            // The label checks saving first, then dirty; the button is disabled during a save, so
            // repeat taps do nothing.
            ActionPill(
                text = if (saving) "저장 중…" else if (dirty) "저장하고 $name 폰에 적용" else "바뀐 내용이 없어요",
                onClick = onSave,
                modifier = Modifier.weight(1f),
                enabled = dirty && !saving,
            )
        }
    }
}
