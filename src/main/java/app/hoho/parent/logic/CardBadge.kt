package app.hoho.parent.logic

/** 아이 카드에 붙는 진단 뱃지 한 줄. */
data class CardBadge(
    val kind: CardBadgeKind,
    val text: String,
)
