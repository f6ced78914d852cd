/*
 * Shared corner shapes and the standard button height for HoHo components.
 */
package app.hoho.core.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Shape and size tokens. */
object HohoShapes {
    val card: RoundedCornerShape = RoundedCornerShape(24.dp)
    val sheet: RoundedCornerShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    val input: RoundedCornerShape = RoundedCornerShape(16.dp)
    val pill: RoundedCornerShape = CircleShape
    /**
     * Corner sizes are clamped to half the shape's smaller side, so 999.dp gives fully rounded
     * ends on any realistic chip.
     */
    val chip: RoundedCornerShape = RoundedCornerShape(999.dp)
    val buttonHeight = 52.dp
}
