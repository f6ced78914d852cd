package app.hoho.parent.logic

/** 명령 1건의 진행 단계 — 서버 status("requested"|"delivered"|"succeeded"|"failed")를 매핑한다. */
enum class CommandStage {
    /**
     * Client-only; stageOf never returns Sending.
     */
    Sending,
    Requested,
    Delivered,
    Succeeded,
    Failed;

    /** 최종 결과(성공/실패)에 도달했는지. */
    val isTerminal: Boolean get() = this == Succeeded || this == Failed
}
