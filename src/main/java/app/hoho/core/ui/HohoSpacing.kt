/*
 * Fixed dp spacing tokens: a 4 to 32 dp scale plus screen, card and touch-target sizes.
 */
package app.hoho.core.ui

import androidx.compose.ui.unit.dp

object HohoSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 20.dp
    val xl = 24.dp
    val xxl = 32.dp

    val screenHorizontal = 20.dp
    val cardGap = 12.dp
    val cardPadding = 20.dp
    val minTouch = 48.dp
}
