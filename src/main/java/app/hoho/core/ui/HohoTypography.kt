package app.hoho.core.ui

import androidx.compose.ui.text.TextStyle

/** HoHo type tokens. */
data class HohoTypography(
    val display: TextStyle,
    val headline: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val caption: TextStyle,
)
