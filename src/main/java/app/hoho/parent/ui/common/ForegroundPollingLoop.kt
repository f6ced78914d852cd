package app.hoho.parent.ui.common

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Runs [current] and then waits [intervalMs], repeating until the calling coroutine is cancelled.
 * [current] is read each iteration, so a replaced action takes effect without starting a second loop.
 */
internal suspend fun foregroundPollingLoop(
    intervalMs: Long,
    current: State<suspend () -> Unit>,
) {
    while (true) {
        // Runs before the first delay, so polling starts immediately; an exception thrown here
        // ends the loop.
        current.value()
        delay(intervalMs)
    }
}
