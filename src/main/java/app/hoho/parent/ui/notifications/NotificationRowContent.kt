/*
 * Draws one notification as a clickable card. NotificationRow wraps a full-width HohoCard whose
 * whole surface fires onClick, and hands the card body to a helper holding the item and colors.
 * The body lays out an icon chosen by item type, a column with title, body and relative time, and
 * a dot for unread items.
 */
package app.hoho.parent.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.hoho.core.api.NotificationItem
import app.hoho.core.ui.HohoCard
import app.hoho.core.ui.HohoColors
import app.hoho.core.ui.HohoTheme
import app.hoho.core.util.formatRelativeKo

/**
 * Holds the item and palette so the body can be an extension on ColumnScope, entered through
 * with() inside the card's content lambda.
 */
private class NotificationRowContent(
    private val item: NotificationItem,
    private val colors: HohoColors,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = iconFor(item.type),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.ink,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover row width, which pushes the unread dot
            // to the row's far end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = colors.ink,
                    style = HohoTheme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(item.body, color = colors.ink, style = HohoTheme.typography.label)
                // Uses an empty string when formatRelativeKo returns null, so the caption line is
                // still laid out.
                Text(
                    formatRelativeKo(item.createdAt) ?: "",
                    color = colors.inkMuted,
                    style = HohoTheme.typography.caption,
                )
            }
            // Only unread items get the dot, an 8dp primary-colored circle offset 6dp from the
            // row's top.
            if (!item.read) {
                Box(
                    Modifier
                        .padding(top = 6.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(colors.primary),
                )
            }
        }
    }
}

/**
 * 알림 1건 카드. 카드 전체가 눌리며, [onClick]이 읽음 처리와 이동을 맡는다.
 */
@Composable
internal fun NotificationRow(item: NotificationItem, c: HohoColors, onClick: () -> Unit) {
    HohoCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        with(NotificationRowContent(item, c)) { Content() }
    }
}
