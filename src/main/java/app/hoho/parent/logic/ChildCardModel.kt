package app.hoho.parent.logic

/**
 * 자녀 카드 1장을 그리기 위한 순수 모델. 표시할 텍스트는 모두 여기서 한국어로
 * 미리 만들어 둔다.
 */
data class ChildCardModel(
    val childId: String,
    val deviceId: String?,
    val name: String,
    val initial: String,
    val subtitle: String,
    val connection: ConnectionState,
    val statusText: String,
    val usedSeconds: Long,
    val budgetSeconds: Long?,
    val remainingSeconds: Long?,
    val ringUsedText: String,
    val ringBudgetText: String,
    val remainingText: String,
    val batteryText: String,
    val mode: String?,
    val location: LocationLine,
    val badges: List<CardBadge>,
    /** 온라인이 아닐 때(오프라인·기기 없음) 간단히 표시. */
    val compact: Boolean,
    val lockActive: Boolean,
) {
    /**
     * Commands need a target device. A child with no linked device has a null deviceId, so this is
     * false for them.
     */
    val canSendCommands: Boolean get() = deviceId != null
}
