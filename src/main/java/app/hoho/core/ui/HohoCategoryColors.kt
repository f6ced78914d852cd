package app.hoho.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Category identity colors — the same on every surface, hence a single palette rather
 * than per-theme pairs like [HohoColors]' semantic group.
 */
object HohoCategoryColors {
    /**
     * Fixed ARGB values that do not change with HohoColors.isDark.
     */
    val game = Color(0xFF7C5CFF)
    val sns = Color(0xFFFF5FA2)
    val video = Color(0xFFFFB020)
    val study = Color(0xFF1FA58A)
    val other = Color(0xFF8C8A85)
}
