package app.hoho.parent.logic

/** 마지막 위치 표시 — Fresh는 정확도 포함, 문구는 표시용. */
sealed interface LocationLine {
    /**
     * Only Fresh carries accuracy text.
     */
    data class Fresh(val text: String, val accuracyText: String) : LocationLine
    data class Stale(val text: String) : LocationLine
    data class Unknown(val text: String) : LocationLine
}
