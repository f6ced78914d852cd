/*
 * Two Compose dialogs for editing values. LimitDialog picks a daily limit in minutes on a slider,
 * and TimePickerDialog picks a 24-hour clock time. Each keeps its own edit state while open. Only
 * the confirm button calls onConfirm, with the edited value. Dismissing or cancelling calls
 * onDismiss, so the caller's value stays as it was.
 */
package app.hoho.parent.ui.child

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.hoho.core.ui.HohoTheme
import app.hoho.core.util.formatMinutesKo
import app.hoho.parent.logic.hm
import kotlin.math.roundToInt

/**
 * 편집용 모달들 — [AlertDialog]에 슬라이더·타임피커를 담는다.
 */

/** 일일 사용 한도 편집. 선택값 0 = 제한 없음 → null로 회신. */
@Composable
fun LimitDialog(
    title: String,
    initialMinutes: Int?,
    onDismiss: () -> Unit,
    onConfirm: (Int?) -> Unit,
) {
    val colors = HohoTheme.colors
    // A null initial value starts the slider at 0, which means no limit. Other values are clamped
    // into 0..LIMIT_MAX, so 400 opens at 300. The state is remembered without keys, so a later
    // change to initialMinutes does not move the slider while the dialog stays composed.
    var minutes by remember { mutableFloatStateOf((initialMinutes ?: 0).coerceIn(0, LIMIT_MAX).toFloat()) }
    // 5분 단위 스냅.
    val snapped = ((minutes / LIMIT_STEP).roundToInt() * LIMIT_STEP)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title, style = HohoTheme.typography.title, color = colors.ink) },
        text = {
            Column {
                // The label and the confirmed value both use snapped, not the raw float. For
                // example, 47.6 / 5 = 9.52 rounds to 10, giving 50. A snapped value of 0 shows the
                // no-limit text and is sent to onConfirm as null.
                Text(
                    text = if (snapped == 0) "제한 없음" else "하루 " + formatMinutesKo(snapped),
                    style = HohoTheme.typography.headline,
                    color = colors.ink,
                )
                Spacer(Modifier.height(12.dp))
                // With 300 / 5 - 1 = 59 inner steps, the slider has 61 stops: 0, 5, … 300. If
                // LIMIT_STEP did not divide LIMIT_MAX, the stops would not match the 5-minute
                // rounding.
                Slider(
                    value = minutes,
                    onValueChange = { minutes = it },
                    valueRange = 0f..LIMIT_MAX.toFloat(),
                    steps = LIMIT_MAX / LIMIT_STEP - 1,
                    colors = SliderDefaults.colors(
                        thumbColor = colors.primary,
                        activeTrackColor = colors.primary,
                        inactiveTrackColor = colors.surfaceMuted,
                    ),
                )
                Text(
                    text = "맨 왼쪽으로 옮기면 한도를 없애요",
                    style = HohoTheme.typography.caption,
                    color = colors.inkMuted,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(if (snapped > 0) snapped else null) }) {
                Text(text = "확인", style = HohoTheme.typography.label.copy(fontWeight = FontWeight.Bold), color = colors.ink)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "취소", color = colors.inkMuted)
            }
        },
        containerColor = colors.surface,
    )
}

/** 시각 편집 — [hm] 문자열로 회신. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val colors = HohoTheme.colors
    // The initial string is split on ":", and only the first two parts are read.
    val parts = initial.split(":")
    // A missing or non-numeric part falls back to 0, and an out-of-range part is clamped. So
    // "25:70" opens at 23:59, and an unparsable string opens at 00:00.
    val initHour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 0
    val initMin = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
    // The picker state is remembered, so initial is only read when the dialog first composes.
    val state = rememberTimePickerState(initialHour = initHour, initialMinute = initMin, is24Hour = true)

    // The confirm button reads the state's hour and minute at click time and formats them with hm.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title, style = HohoTheme.typography.title, color = colors.ink) },
        text = {
            TimePicker(
                state = state,
                colors = TimePickerDefaults.colors(
                    clockDialColor = colors.surfaceMuted,
                    selectorColor = colors.primary,
                    timeSelectorSelectedContainerColor = colors.primarySoft,
                    timeSelectorUnselectedContainerColor = colors.surfaceMuted,
                    timeSelectorSelectedContentColor = colors.ink,
                    timeSelectorUnselectedContentColor = colors.ink,
                ),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(hm(state.hour, state.minute)) }) {
                Text(text = "확인", style = HohoTheme.typography.label.copy(fontWeight = FontWeight.Bold), color = colors.ink)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "취소", color = colors.inkMuted)
            }
        },
        containerColor = colors.surface,
    )
}

/**
 * This is the slider's upper bound in minutes. LIMIT_STEP must divide it evenly for the step count
 * above to land exactly on it.
 */
private const val LIMIT_MAX = 300
private const val LIMIT_STEP = 5
