/*
 * Tracks remote commands per device by pairing a progress map, exposed as a StateFlow, with a map
 * of polling jobs. Each send writes an initial progress, then launches a coroutine in the given
 * scope that posts through api() and folds every server reply into the progress with applyServer.
 * clear and clearAll cancel the jobs and drop the entries that send created.
 */
package app.hoho.parent.data

import app.hoho.core.api.ApiResult
import app.hoho.core.api.CommandRequest
import app.hoho.core.api.HohoApi
import app.hoho.core.api.toApiError
import app.hoho.parent.logic.CommandProgress
import app.hoho.parent.logic.CommandStage
import app.hoho.parent.logic.applyServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 원격 명령의 진행 상태를 기기별로 추적한다.
 *
 * - send(): 명령을 보내고 응답을 반영한 뒤, 종료 단계가 되거나 [maxPolls]회에 이를 때까지
 *   [pollIntervalMs] 간격으로 폴링한다.
 * - 같은 기기에 새 명령을 보내면 진행 중이던 폴링은 취소된다.
 * - 진행 상태는 StateFlow로 공개된다.
 */
class CommandTracker(
    private val api: () -> HohoApi,
    private val scope: CoroutineScope,
    private val pollIntervalMs: Long = 2_000,
    private val maxPolls: Int = 90, // ≈3분
) {
    /**
     * Holds one entry per device id, and each update builds a new map so every change is emitted.
     */
    private val _progress = MutableStateFlow<Map<String, CommandProgress>>(emptyMap())
    val progress: StateFlow<Map<String, CommandProgress>> = _progress.asStateFlow()
    /**
     * send cancels a device's old job before storing the new one, while clear and clearAll cancel
     * and remove jobs.
     */
    private val jobs = mutableMapOf<String, Job>()

    /** 보내기가 진행 중이고 아직 실패하지 않았는가. */
    fun isBusy(deviceId: String): Boolean =
        _progress.value[deviceId]?.let { it.sendError == null && it.stage == CommandStage.Sending } == true

    fun send(deviceId: String, request: CommandRequest, onTerminal: (CommandProgress) -> Unit = {}) {
        jobs[deviceId]?.cancel()
        var p = CommandProgress(deviceId, request.commandType, request.payload.minutes)
        put(p)
        jobs[deviceId] = scope.launch {
            val sent = try {
                ApiResult.Success(api().postCommand(deviceId, request))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                ApiResult.Failure(e.toApiError())
            }
            when (sent) {
                is ApiResult.Failure -> {
                    // A failed post ends the job here, so onTerminal gets the sendError and no
                    // polling happens.
                    p = p.copy(sendError = sent.error.userMessage())
                    put(p)
                    onTerminal(p)
                    return@launch
                }
                is ApiResult.Success -> {
                    p = p.applyServer(sent.value)
                    put(p)
                }
            }
            var polls = 0
            // With the defaults this is at most 90 waits of 2 000 ms, or 180 s in all.
            while (!p.stage.isTerminal && polls < maxPolls) {
                delay(pollIntervalMs)
                polls++
                val id = p.commandId ?: break
                // Each poll needs the server's command id, and without one the loop breaks before
                // querying.
                val r = try {
                    ApiResult.Success(api().getCommand(deviceId, id))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ApiResult.Failure(e.toApiError())
                }
                when (r) {
                    is ApiResult.Success -> {
                        p = p.applyServer(r.value)
                        put(p)
                    }
                    is ApiResult.Failure -> Unit // 일시적 폴링 실패는 건너뛴다 — 다음 주기에 재시도
                }
            }
            // This is also reached on the poll limit or a missing id, so the callback may see a
            // stage that is not terminal.
            onTerminal(p)
        }
    }

    fun clear(deviceId: String) {
        jobs.remove(deviceId)?.cancel()
        _progress.update { it - deviceId }
    }

    fun clearAll() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        _progress.value = emptyMap()
    }

    private fun put(p: CommandProgress) = _progress.update { it + (p.deviceId to p) }
}
