package app.hoho.core.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 이유 하나의 아이 친화 문장과 아이콘 — [reasonCopy]가 만든다. */
data class ReasonCopy(
    val title: String,
    val icon: ImageVector,
)
