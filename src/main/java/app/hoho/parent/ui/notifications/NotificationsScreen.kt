/*
 * Renders the notifications feed: a view model built from the app container supplies state,
 * `ForegroundPolling` keeps calling `refresh` with 15_000L, and the screen recomposes from each
 * collected state. The top bar offers "모두 읽음" only while some item is unread. Below it, one lazy
 * list stacks an error card, a loading row or an empty notice, then one row per notification.
 * `iconFor` maps a notification type string to its row icon.
 */
package app.hoho.parent.ui.notifications

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.SettingsSuggest
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.parent.ui.common.BackTopBar
import app.hoho.parent.ui.common.EmptyState
import app.hoho.parent.ui.common.ErrorCard
import app.hoho.parent.ui.common.ForegroundPolling
import app.hoho.parent.ui.common.LoadingItem
import app.hoho.parent.ui.common.appContainer

/**
 * 알림 피드. 읽지 않은 항목이 있으면 상단에 "모두 읽음" 동작을 보여 준다.
 */
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenChild: (childId: String) -> Unit,
) {
    val container = appContainer()
    // The factory captures `container`. `viewModel` keeps one instance per owner, so the
    // initializer runs only when no instance exists yet, not on every recomposition.
    val vm: NotificationsViewModel = viewModel(factory = viewModelFactory {
        initializer { NotificationsViewModel(container) }
    })
    // Every new state emission triggers recomposition, and the checks below are re-evaluated
    // against the latest state.
    val state by vm.state.collectAsState()
    val c = HohoTheme.colors

    ForegroundPolling(15_000L) { vm.refresh() }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackTopBar(
            title = "알림",
            onBack = onBack,
            action = {
                if (state.items.any { !it.read }) {
                    // The enclosing `any` check runs on each recomposition, so once the state
                    // holds no unread items the button is no longer shown.
                    TextButton(onClick = vm::markAllRead) {
                        Text("모두 읽음", color = c.ink, style = HohoTheme.typography.label)
                    }
                }
            },
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(HohoSpacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error card goes first, above any rows, and its retry uses the same `refresh` as
            // the polling.
            state.error?.let { err -> item { ErrorCard(message = err, onRetry = vm::refresh) } }

            // An error suppresses the spinner. For example, `loaded = false` with `error = "x"`
            // shows only the error card.
            if (!state.loaded && state.error == null) {
                item { LoadingIndicator() }
            }

            // The empty notice waits for the first load to finish, so an empty list does not flash
            // it while loading. It can appear alongside the error card when `loaded` is true and
            // `error` is set.
            if (state.loaded && state.items.isEmpty()) {
                item { EmptyNotice() }
            }

            // Keys by id so rows keep their state when the list is refreshed; Compose rejects
            // duplicate keys, so ids must be unique. Clicking marks the item read first, then
            // navigates (MarkReadAndOpen).
            items(state.items, key = { it.id }) { item ->
                NotificationRow(
                    item = item,
                    c = c,
                    onClick = MarkReadAndOpen(vm, item, onOpenRequests, onOpenChild),
                )
            }
        }
    }
}

@Composable
private fun LoadingIndicator() = LoadingItem()

@Composable
private fun EmptyNotice() {
    EmptyState(emoji = "🔔", message = "아직 받은 알림이 없어요")
}

// 알림 종류별 아이콘. 알 수 없는 종류는 기본 알림 아이콘.
internal fun iconFor(type: String): ImageVector = when (type) {
    "command_failed" -> Icons.Rounded.ErrorOutline
    "permission_lost" -> Icons.Rounded.SettingsSuggest
    "extension_request" -> Icons.Rounded.HourglassTop
    "geofence_exit" -> Icons.Rounded.Logout
    "geofence_enter" -> Icons.Rounded.Login
    "battery_low" -> Icons.Rounded.BatteryAlert
    else -> Icons.Rounded.Notifications
}
