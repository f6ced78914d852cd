package app.hoho.core.ui

import androidx.compose.ui.graphics.Color

/** HoHo color tokens. */
data class HohoColors(
    // Surfaces
    val bg: Color,
    val surface: Color,
    val surfaceMuted: Color,
    val ink: Color,
    val inkMuted: Color,
    val line: Color,
    // Primary
    val primary: Color,
    val onPrimary: Color,
    val primarySoft: Color,
    // Semantic
    val safe: Color,
    val safeSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val danger: Color,
    val dangerSoft: Color,
    val stale: Color,
    // Lock surface
    val lockBg: Color,
    val isDark: Boolean,
)
