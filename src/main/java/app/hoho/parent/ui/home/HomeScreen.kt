/*
 * Renders the parent home screen: it builds a HomeViewModel from the app container, collects its
 * state flows, and shows them as a pull-to-refresh list. Data is refreshed by ForegroundPolling
 * every 15 seconds and by manual pulls or retries, which pass manual = true. Card models are
 * rebuilt from the children list, geofence labels and a 30-second tick, so time-based text moves
 * forward even when no new data arrives. The list shows a greeting header with a notification
 * bell, an optional error card, and then a loading row, an empty-state card or one ChildRow per
 * child. Navigation callbacks take a childId, while quick commands go to the view model by
 * deviceId.
 */
package app.hoho.parent.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.hoho.core.ui.ActionPill
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoTheme
import app.hoho.core.ui.HohoSpacing
import app.hoho.parent.logic.ChildCardModel
import app.hoho.parent.logic.CommandProgress
import app.hoho.parent.logic.buildChildCardModel
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.ForegroundPolling
import app.hoho.parent.ui.common.LoadingItem
import app.hoho.parent.ui.common.ScreenTitle
import app.hoho.parent.ui.common.appContainer
import java.time.Instant
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onOpenChild: (String) -> Unit,
    onOpenSchedule: (String) -> Unit,
    onOpenNotifications: () -> Unit,
    onConnectChild: () -> Unit,
) {
    val container = appContainer()
    // The factory closure captures the container. viewModel returns the existing instance for this
    // owner on recomposition, so the initializer runs only when no HomeViewModel exists yet.
    val vm: HomeViewModel = viewModel(factory = viewModelFactory {
        initializer { HomeViewModel(container) }
    })
    val children by vm.children.collectAsState()
    val loaded by vm.loaded.collectAsState()
    val me by vm.me.collectAsState()
    val extras by vm.extras.collectAsState()
    val progress by vm.commandProgress.collectAsState()

    // 15초마다 폴링.
    ForegroundPolling(intervalMs = 15_000, onRefresh = { vm.refresh() })

    // 30초마다 증가해 카드 모델을 다시 계산하게 하는 틱.
    var tick by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the loop starts once when composed and is cancelled when the screen leaves
    // composition; delay is where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            tick++
        }
    }
    // Only insideGeofence is a key, not all of extras, so changes to refreshing or the unread
    // count do not rebuild the cards. Instant.now() is read once, so every card in one pass is
    // built against the same moment.
    val models = remember(children, extras.insideGeofence, tick) {
        val now = Instant.now()
        children.map { child ->
            buildChildCardModel(
                child = child,
                now = now,
                insideGeofenceLabel = extras.insideGeofence[child.childId],
            )
        }
    }

    // The spinner follows extras.refreshing from the view model, not local state, so it stays
    // visible until the view model clears the flag.
    PullToRefreshBox(
        isRefreshing = extras.refreshing,
        onRefresh = { vm.refresh(manual = true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(HohoSpacing.cardGap),
        ) {
            item {
                // A displayName of "민수" gives "안녕하세요, 민수님"; a null me or a null name falls back to
                // the bare greeting.
                val name = me?.displayName?.let { "안녕하세요, ${it}님" } ?: "안녕하세요"
                ScreenTitle(
                    title = "오늘의 호호",
                    subtitle = name,
                    trailing = {
                        Bell(extras.unreadNotifications, onOpenNotifications)
                    },
                )
            }
            // The error item comes before the when block, so it can appear alongside the loading
            // row, the empty card or the child cards.
            extras.error?.let { msg ->
                item {
                    ErrorCard(msg, Modifier.padding(horizontal = HohoSpacing.screenHorizontal),
                        onRetry = { vm.refresh(manual = true) })
                }
            }
            when {
                // Branch order matters. If loading is not finished, the list is empty and there is
                // an error, this branch is skipped and the else branch runs with an empty models
                // list, so only the error card is shown.
                !loaded && children.isEmpty() && extras.error == null ->
                    item { LoadingItem() }
                // An empty list counts as "no children" only after loading has finished, so the
                // connect prompt does not flash during the first load.
                loaded && children.isEmpty() ->
                    item { EmptyChildren(onConnectChild) }
                else -> items(models, key = { it.childId }) { model ->
                    ChildRow(
                        model, onOpenChild, onOpenSchedule, vm, onConnectChild, progress,
                    )
                }
            }
        }
    }
}

@Composable
private fun Bell(unread: Int, onClick: () -> Unit) {
    // A 48dp surface-coloured circle holds the icon button, and the unread dot is drawn as an
    // overlay inside it.
    Box(
        modifier = Modifier.size(48.dp).clip(CircleShape)
            .background(HohoTheme.colors.surface),
        contentAlignment = Alignment.Center,
    ) {
        IconButton(onClick = onClick) {
            Icon(Icons.Rounded.Notifications,
                contentDescription = if (unread > 0) "알림 ${unread}건" else "알림",
                tint = HohoTheme.colors.ink)
        }
        // 미확인 알림이 있으면 배지로 표시.
        if (unread > 0) {
            // Aligned to the top-end corner and then shifted 11dp left and 10dp down, so the 8dp
            // dot sits over the bell glyph instead of the circle's corner.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .offset((-11).dp, 10.dp)
                    .size(8.dp).clip(CircleShape)
                    .background(HohoTheme.colors.primary),
            )
        }
    }
}

/**
 * Shown only after loading has finished with zero children; the full-width pill hands control back
 * through onConnect.
 */
@Composable
private fun EmptyChildren(onConnect: () -> Unit) {
    HohoCard(Modifier.fillMaxWidth().padding(horizontal = HohoSpacing.screenHorizontal)) {
        Box(
            Modifier.size(56.dp).clip(CircleShape).background(HohoTheme.colors.primarySoft),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.PhoneAndroid, null, tint = HohoTheme.colors.ink) }
        Spacer(Modifier.height(16.dp))
        Text("아직 연결된 자녀 기기가 없어요",
            color = HohoTheme.colors.ink, style = HohoTheme.typography.title)
        Spacer(Modifier.height(4.dp))
        Text("자녀 폰에 호호 자녀 앱을 설치하고 연결 코드를 입력하면 오늘 사용 시간과 위치를 여기서 볼 수 있어요.",
            color = HohoTheme.colors.inkMuted, style = HohoTheme.typography.body)
        Spacer(Modifier.height(16.dp))
        ActionPill(text = "자녀 기기 연결하기", onClick = onConnect, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * 자녀 카드 1장 — 빠른 명령은 카드의 기기로 보내고, 그 기기의 진행 상태를 카드에 보여 준다.
 */
@Composable
private fun ChildRow(
    model: ChildCardModel,
    onOpenChild: (String) -> Unit,
    onOpenSchedule: (String) -> Unit,
    vm: HomeViewModel,
    onConnect: () -> Unit,
    progress: Map<String, CommandProgress>,
) {
    // Progress is tracked per device. A child without a device has no progress, and its quick
    // actions are disabled (canSendCommands), so the null checks below never drop a real tap.
    val deviceId = model.deviceId
    // Navigation lambdas pass childId, while lock, unlock and add-time pass deviceId, so the same
    // card routes to two different id spaces. The add buttons fix the amounts at 10 and 30
    // minutes.
    ChildCard(
        model = model,
        progress = deviceId?.let { progress[it] },
        onOpen = { onOpenChild(model.childId) },
        onOpenSchedule = { onOpenSchedule(model.childId) },
        onLock = { deviceId?.let { vm.lock(it) } },
        onUnlock = { deviceId?.let { vm.unlock(it) } },
        onAdd10 = { deviceId?.let { vm.addMinutes(it, 10) } },
        onAdd30 = { deviceId?.let { vm.addMinutes(it, 30) } },
        onConnect = onConnect,
        modifier = Modifier.padding(horizontal = HohoSpacing.screenHorizontal),
    )
}
