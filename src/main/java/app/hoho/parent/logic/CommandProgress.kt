/*
 * Turns one command's progress into text for the parent screen. A CommandProgress starts at
 * Sending, and applyServer updates it from the server's Command. commandSteps then renders it as
 * stepper rows, which commandStepsText joins into one line. A local sendError overrides the stage.
 * The label functions serve history rows that have only a status and a reason.
 */
package app.hoho.parent.logic

import app.hoho.core.api.Command

/**
 * When sendError is set, the request did not reach the server, and commandSteps ignores stage
 * entirely.
 */
data class CommandProgress(
    val deviceId: String,
    val commandType: String,
    val minutes: Int? = null,
    val stage: CommandStage = CommandStage.Sending,
    val commandId: String? = null,
    val reason: String? = null,
    val sendError: String? = null
)

/** 서버가 돌려준 상태 문자열을 진행 단계로 바꾼다. */
fun stageOf(status: String?): CommandStage = when (status) {
    "delivered" -> CommandStage.Delivered
    "succeeded" -> CommandStage.Succeeded
    "failed" -> CommandStage.Failed
    else -> CommandStage.Requested   // "requested" 와 미상(보수적)은 '요청됨'
}

/** 명령 종류별 부모 화면 라벨. */
fun commandActionLabel(commandType: String, minutes: Int?): String = when (commandType) {
    "lock" -> "지금 제한"
    "unlock" -> "제한 해제"
    "add_minutes" -> "${minutes ?: 0}분 추가"
    "refresh_location" -> "위치 요청"
    else -> commandType
}

/**
 * minutes comes from the payload, so an add_minutes row with no payload reads 0분 추가.
 */
fun commandHistoryLabel(c: Command): String =
    commandActionLabel(c.commandType, c.payload?.minutes)

/**
 * Only stage, commandId and reason change. An unknown status becomes Requested, and a null
 * resultReason clears any earlier reason.
 */
fun CommandProgress.applyServer(c: Command): CommandProgress = copy(
    stage = stageOf(c.status), commandId = c.commandId, reason = c.resultReason
)

/** 진행 단계 목록 — 전송 → 요청됨 → 기기 수신 → 적용됨. 한 번에 하나만 '지금'이고 실패는 끝점. */
fun commandSteps(p: CommandProgress): List<CommandStep> {
    // Location uses a short noun so rows read 위치 요청됨 instead of 위치 요청 요청됨.
    val action = if (p.commandType == "refresh_location") "위치" else commandActionLabel(p.commandType, p.minutes)
    // Checked before stage, so a send error always gives two rows: the action as done, then the
    // error as failed.
    if (p.sendError != null) {
        return listOf(
            CommandStep(action, StepState.Done),
            CommandStep(sendFailureText(p.sendError), StepState.Failed)
        )
    }
    return when (p.stage) {
        CommandStage.Sending -> listOf(
            CommandStep("$action 보내는 중", StepState.Current),
            CommandStep("기기 수신", StepState.Upcoming),
            CommandStep("적용됨", StepState.Upcoming)
        )
        CommandStage.Requested -> listOf(
            CommandStep("$action 요청됨", StepState.Done),
            CommandStep("기기 수신", StepState.Current),
            CommandStep("적용됨", StepState.Upcoming)
        )
        CommandStage.Delivered -> listOf(
            CommandStep("$action 요청됨", StepState.Done),
            CommandStep("기기 수신", StepState.Done),
            CommandStep("적용됨", StepState.Current)
        )
        // With the notice-only reason, the last row becomes a Limited note instead of 적용됨.
        CommandStage.Succeeded -> listOf(
            CommandStep("$action 요청됨", StepState.Done),
            CommandStep("기기 수신", StepState.Done),
            successNote(p.reason)?.let { CommandStep(it, StepState.Limited) }
                ?: CommandStep("적용됨", StepState.Done)
        )
        CommandStage.Failed -> listOf(
            CommandStep("$action 요청됨", StepState.Done),
            CommandStep("기기 수신", StepState.Done),
            CommandStep(failureText(p.reason), StepState.Failed)
        )
    }
}

/** stepper 1줄 텍스트 표기. */
fun commandStepsText(p: CommandProgress): String =
    commandSteps(p).joinToString(" → ") { it.label }

/**
 * Unrecognised statuses are shown verbatim, and a null status shows -.
 */
fun commandStatusLabel(status: String?, reason: String? = null): String = when (status) {
    "requested" -> "요청됨"
    "delivered" -> "기기 수신"
    // 성공 ≠ 항상 적용됨: standard 모드는 적용이 아니라 안내만 된다.
    "succeeded" -> if (successNote(reason) != null) "안내만 표시됨" else "적용됨"
    "failed" -> "실패"
    else -> status ?: "-"
}

/**
 * Only failed and succeeded can return a note. Succeeded without the notice-only reason returns
 * null.
 */
fun commandResultNote(status: String?, reason: String?): String? = when (status) {
    "failed" -> failureText(reason)
    "succeeded" -> successNote(reason)
    else -> null
}

/** 적용됨 아래 보조 안내 — standard 모드는 제한을 강제하지 않음을 밝힌다. */
fun successNote(reason: String?): String? = when (reason) {
    CommandReasons.STANDARD_MODE_NOTICE_ONLY -> "안내만 표시됨 · 이 기기는 강제 잠금 미지원"
    else -> null
}

/**
 * The reason is trimmed before matching, so a blank reason gets the plain generic text. Other
 * codes append the untrimmed raw value.
 */
fun failureReasonKo(reason: String?): String = when (reason?.trim()) {
    CommandReasons.POLICY_NOT_APPLIED -> "기기에 최신 정책을 적용하지 못했어요"
    CommandReasons.LOCATION_UNAVAILABLE -> "지금 위치를 확인할 수 없어요(GPS·네트워크)"
    CommandReasons.LOCATION_PERMISSION_DENIED -> "자녀 폰의 위치 권한이 꺼져 있어요"
    CommandReasons.LOCATION_UPLOAD_FAILED -> "위치를 서버로 보내지 못했어요"
    CommandReasons.UNSUPPORTED_COMMAND -> "이 기기 앱이 지원하지 않는 명령이에요"
    null, "" -> "기기에서 적용하지 못했어요"
    else -> "기기에서 적용하지 못했어요 ($reason)"
}

fun failureText(reason: String?): String = "실패: ${failureReasonKo(reason)}"

/**
 * A blank error message falls back to 보내지 못했어요.
 */
private fun sendFailureText(message: String): String =
    "실패: ${message.ifBlank { "보내지 못했어요" }}"
