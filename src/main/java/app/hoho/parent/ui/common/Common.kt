/*
 * Shared Compose building blocks for the parent app's screens: access to the app container, a
 * snackbar local, effect helpers for one-shot messages and lifecycle-bound polling, and themed
 * widgets such as top bars, loading and empty states, text fields, switches, segmented tabs, a
 * confirm dialog and a command-progress row. Every widget takes colours and type from HohoTheme
 * and spacing from HohoSpacing, so it follows whatever theme is supplied above it. MessageEffect
 * needs localSnackbar to be provided by an ancestor; reading it without one fails at once with the
 * error in its default. The widgets keep no state of their own: selection, text and visibility
 * come from the caller, which reacts through the callbacks.
 */
package app.hoho.parent.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.hoho.core.ui.HohoShapes
import app.hoho.core.ui.HohoSpacing
import app.hoho.core.ui.HohoTheme
import app.hoho.parent.AppContainer
import app.hoho.parent.HohoParentApp
import app.hoho.parent.logic.CommandProgress
import app.hoho.parent.logic.StepState
import app.hoho.parent.logic.commandSteps

/** 실행 중인 [HohoParentApp]의 [AppContainer]. */
@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as HohoParentApp).container

/** ParentRoot 가 스캐폴드 아래 모든 화면에 제공하는 스낵바 호스트. */
val localSnackbar: ProvidableCompositionLocal<SnackbarHostState> =
    staticCompositionLocalOf { error("localSnackbar is provided by ParentRoot") }

/**
 * [message]가 있으면 스낵바로 한 번 보여 준 뒤 [onConsumed]를 부른다.
 * Keyed on the message, so recomposition with the same message does not show it again.
 */
@Composable
fun MessageEffect(message: String?, onConsumed: () -> Unit) {
    val snackbar = localSnackbar.current
    // Keyed only on message, so a new message cancels the coroutine still showing the old one;
    // showSnackbar suspends until its snackbar goes away, so for a message cancelled this way
    // onConsumed is never called.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            // Runs only after the snackbar has gone, so the caller clears the message after it was
            // seen; clearing it restarts the effect with null, which does nothing.
            onConsumed()
        }
    }
}

/**
 * 화면이 보이는 동안(STARTED 이상) [intervalMs]마다 [onRefresh]를 실행한다.
 * Stops when the screen goes to the background and starts again, refreshing at once, when it returns.
 */
@Composable
fun ForegroundPolling(intervalMs: Long, onRefresh: suspend () -> Unit) {
    // Holding the callback in updated state lets the running loop reach the newest onRefresh
    // without restarting the effect, so recomposing with a new lambda does not reset the interval.
    val current = rememberUpdatedState(onRefresh)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarts, and so starts a fresh loop, only when the lifecycle or the interval changes.
    LaunchedEffect(lifecycle, intervalMs) {
        // repeatOnLifecycle launches the block each time the lifecycle reaches STARTED and cancels
        // it when it drops below, for example on ON_STOP.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Gets the State holder itself rather than its value, so the loop can read the newest
            // callback at every tick.
            foregroundPollingLoop(intervalMs, current)
        }
    }
}

/** 화면 전체를 덮는 로딩 표시. */
@Composable
fun FullScreenLoading() {
    val c = HohoTheme.colors
    // Paints the theme background under the spinner so nothing beneath shows through, unlike
    // LoadingBox.
    Box(Modifier.fillMaxSize().background(c.bg), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = c.primary)
    }
}

/** 남은 영역 가운데의 로딩 표시. */
@Composable
fun LoadingBox() {
    val c = HohoTheme.colors
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = c.primary)
    }
}

/** 목록 안 한 줄의 로딩 표시 (LazyColumn item 용). */
@Composable
fun LoadingItem() {
    // Fixed vertical padding gives the row its height inside a lazy list, where fillMaxSize would
    // have no bounded height to fill.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = HohoTheme.colors.primary) }
}

/** 뒤로 버튼 · 제목 · 오른쪽 [action] 슬롯의 상단 바. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit, action: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = HohoSpacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button content is the single shared lambda from CommonIcons.
        IconButton(onClick = onBack, content = CommonIcons.backArrow)
        // weight(1f) gives the title all the width left after the button and action, which pushes
        // the action to the right end; long titles end in an ellipsis.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = HohoTheme.typography.title,
            color = HohoTheme.colors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With a null action only the trailing spacer follows the title.
        action?.invoke()
        Spacer(Modifier.width(HohoSpacing.xs))
    }
}

/** 탭 화면 맨 위의 큰 제목과 부제, 오른쪽 [trailing] 슬롯. */
@Composable
fun ScreenTitle(
    title: String,
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    topPadding: Dp = HohoSpacing.md,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = HohoSpacing.screenHorizontal, end = HohoSpacing.screenHorizontal, top = topPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column fill the row, so trailing sits at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = HohoTheme.typography.headline, color = HohoTheme.colors.ink)
            // The subtitle line is left out entirely when subtitle is null.
            subtitle?.let { Text(it, style = HohoTheme.typography.body, color = HohoTheme.colors.inkMuted) }
        }
        trailing?.invoke()
    }
}

/** 목록 안 구역 이름. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = HohoSpacing.xs),
        color = HohoTheme.colors.inkMuted,
        style = HohoTheme.typography.label.copy(fontWeight = FontWeight.SemiBold),
    )
}

/** 오류 문구 카드. [onRetry]가 있으면 '다시 시도' 버튼을 붙인다. */
@Composable
fun ErrorCard(message: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null) {
    val c = HohoTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .clip(HohoShapes.input)
            .background(c.dangerSoft)
            .padding(horizontal = HohoSpacing.md, vertical = HohoSpacing.sm),
    ) {
        Text(message, color = c.ink, style = HohoTheme.typography.label)
        // Without onRetry the card is plain text with no button.
        if (onRetry != null) {
            TextButton(onClick = onRetry, modifier = Modifier.align(Alignment.End)) {
                Text("다시 시도", color = c.danger, style = HohoTheme.typography.label.copy(fontWeight = FontWeight.Bold))
            }
        }
    }
}

/** 내용이 없을 때의 안내 문구. */
@Composable
fun EmptyText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = HohoTheme.colors.inkMuted, style = HohoTheme.typography.body)
}

/** 이모지와 문구로 된 빈 목록 안내. */
@Composable
fun EmptyState(emoji: String, message: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = HohoSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HohoSpacing.xs),
    ) {
        Text(emoji, fontSize = 32.sp)
        Text(message, color = HohoTheme.colors.inkMuted, style = HohoTheme.typography.body)
    }
}

/** 배경색 [background] 위의 작은 알약 라벨. */
@Composable
fun SoftPill(text: String, background: Color, modifier: Modifier = Modifier) {
    // Clipped before the background is painted so the colour takes the chip shape; the padding
    // inside keeps the text off the edges.
    Text(
        text,
        modifier = modifier
            .clip(HohoShapes.chip)
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = HohoTheme.colors.ink,
        style = HohoTheme.typography.caption,
        maxLines = 1,
    )
}

/** 이름 첫 글자 아바타. [warn]이면 오른쪽 아래에 경고 점을 찍는다. */
@Composable
fun Avatar(initial: String, warn: Boolean) {
    val c = HohoTheme.colors
    // The outer 44dp box is what lets the warning dot overlap the circle's lower right corner.
    Box(Modifier.size(44.dp)) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(c.primarySoft),
            contentAlignment = Alignment.Center,
        ) {
            Text(initial, color = c.ink, style = HohoTheme.typography.title)
        }
        if (warn) {
            // Clip, surface fill, 2dp padding, clip again, warn fill: the 12dp circle shows an 8dp
            // warn dot (12 − 2 × 2) inside a 2dp surface-coloured ring that sets it apart from the
            // avatar.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(c.surface)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(c.warn),
            )
        }
    }
}

/** 한 줄 입력 칸. [isPassword]면 글자를 가린다. */
@Composable
fun HohoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    placeholder: String? = null,
) {
    val c = HohoTheme.colors
    // A null placeholder passes null, so no placeholder slot is shown. With isPassword the text is
    // masked and the keyboard type is forced to Password, overriding keyboardType. singleLine
    // keeps the field to one line.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { p -> { Text(p) } },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        shape = HohoShapes.input,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = c.ink,
            unfocusedBorderColor = c.line,
            focusedLabelColor = c.ink,
            unfocusedLabelColor = c.inkMuted,
            cursorColor = c.primary,
            focusedContainerColor = c.surface,
            unfocusedContainerColor = c.surface,
        ),
    )
}

/** 테마 색의 스위치. */
@Composable
fun HohoSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = HohoTheme.colors
    // Unchecked colours are set as well, so both states follow the theme instead of the Material
    // defaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = c.surface,
            checkedTrackColor = c.primary,
            uncheckedThumbColor = c.inkMuted,
            uncheckedTrackColor = c.surfaceMuted,
            uncheckedBorderColor = c.line,
        ),
    )
}

/** 알약 모양 탭 묶음. 고른 탭 [selected]만 밝은 면으로 보인다. */
@Composable
fun SegmentedTabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val c = HohoTheme.colors
    // The muted pill-shaped row is the track; the selected tab draws a surface-coloured pill over
    // it.
    Row(
        modifier.fillMaxWidth().clip(HohoShapes.pill).background(c.surfaceMuted).padding(HohoSpacing.xxs),
    ) {
        // Each tab gets an equal share of the width by weight; a click reports the tab's index,
        // not its label, and a selected value outside 0 until tabs.size highlights no tab.
        tabs.forEachIndexed { i, label ->
            val isSelected = i == selected
            // selectable with Role.Tab exposes each tab's selected state to accessibility
            // services.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .clip(HohoShapes.pill)
                    .background(if (isSelected) c.surface else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(i) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSelected) c.ink else c.inkMuted,
                    style = HohoTheme.typography.label.copy(fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium),
                    maxLines = 1,
                )
            }
        }
    }
}

/** 확인/취소 대화상자. [destructive]면 확인 버튼을 위험 색으로 보인다. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = HohoTheme.colors
    // The dialog is shown for as long as this is composed: back, an outside tap and the cancel
    // button all call onDismiss, onConfirm does not close it, and the caller must stop composing
    // it to hide it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(
                    confirmLabel,
                    color = if (destructive) c.danger else c.ink,
                    style = HohoTheme.typography.label.copy(fontWeight = FontWeight.Bold),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("취소", color = c.inkMuted)
            }
        },
        title = { Text(title, color = c.ink, style = HohoTheme.typography.title) },
        text = { Text(body, color = c.inkMuted, style = HohoTheme.typography.label) },
        containerColor = c.surface,
    )
}

/** 명령 진행 단계([commandSteps])를 점과 라벨로 잇는다 — 완료 safe, 안내만 warn, 지금 primary, 실패 danger. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CommandStepsRow(progress: CommandProgress) {
    val c = HohoTheme.colors
    // FlowRow wraps the steps onto further lines when they don't fit on one.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An arrow is put before every step but the first, so n steps give n − 1 arrows.
        commandSteps(progress).forEachIndexed { i, step ->
            if (i > 0) Text("→", color = c.inkMuted, style = HohoTheme.typography.caption)
            // The when has no else branch, so a new StepState will not compile here until it gets
            // a colour.
            val dot = when (step.state) {
                StepState.Done -> c.safe
                StepState.Limited -> c.warn
                StepState.Current -> c.primary
                StepState.Upcoming -> c.line
                StepState.Failed -> c.danger
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.width(4.dp))
                // Only upcoming steps use the muted colour for their label.
                Text(
                    step.label,
                    color = if (step.state == StepState.Upcoming) c.inkMuted else c.ink,
                    style = HohoTheme.typography.caption,
                )
            }
        }
    }
}
