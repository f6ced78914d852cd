/*
 * Defines light and dark colour palettes and one type scale, and serves them to composables
 * through static composition locals. The HohoTheme function picks a palette from darkTheme and
 * provides both locals. It then wraps content in a MaterialTheme built by toMaterialScheme and
 * toMaterialTypography, so stock Material components match the palette. Outside that tree, the
 * HohoTheme object's getters fall back to the light palette; spacing and shapes are fixed objects.
 */
package app.hoho.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Access point for theme values inside composables:
 *
 *   HohoTheme.colors.primary
 *   HohoTheme.typography.display
 *   HohoTheme.spacing.md
 *   HohoTheme.shapes
 */
object HohoTheme {
    /**
     * Reading this getter subscribes the caller to LocalHohoColors, so it works only from
     * composable code.
     */
    val colors: HohoColors
        @Composable get() = LocalHohoColors.current

    val typography: HohoTypography
        @Composable get() = LocalHohoTypography.current

    /**
     * Returns the HohoSpacing object itself, so it needs no composition and never changes with
     * dark mode.
     */
    val spacing: HohoSpacing
        get() = HohoSpacing

    val shapes: HohoShapes
        get() = HohoShapes
}

/** Font feature setting for tabular (fixed-width) digits. */
private const val TABULAR_NUMS = "tnum"

/**
 * Arguments are positional and must follow the HohoColors constructor order; DarkHohoColors uses
 * the same order.
 */
val LightHohoColors = HohoColors(
    Color(0xFFF5F3EF),
    Color(0xFFFFFFFF),
    Color(0xFFEFECE6),
    Color(0xFF1C1B1F),
    Color(0xFF6B6760),
    Color(0xFFE4E0D8),
    Color(0xFFFF6B4A),
    Color(0xFF1C1B1F),
    Color(0xFFFFE6DE),
    Color(0xFF1FA58A),
    Color(0xFFDDF3EC),
    Color(0xFFE8971E),
    Color(0xFFFDF0D9),
    Color(0xFFE5484D),
    Color(0xFFFCE3E3),
    Color(0xFFA8A39A),
    Color(0xFF1E1D1B),
    false,
)

val DarkHohoColors = HohoColors(
    Color(0xFF121110),
    Color(0xFF1D1C1A),
    Color(0xFF262421),
    Color(0xFFF3F1EC),
    Color(0xFFA39E95),
    Color(0xFF33302C),
    Color(0xFFFF7E61),
    Color(0xFF1C1B1F),
    Color(0xFF3A2420),
    Color(0xFF3CC3A6),
    Color(0xFF17302A),
    Color(0xFFF2B34E),
    Color(0xFF352914),
    Color(0xFFFF6369),
    Color(0xFF3B1C1D),
    Color(0xFF6E6A63),
    Color(0xFF0B0B0A),
    true,
)

/** Ink colours for text on the lock screen. */
val LockScreenInk = Color(0xFFF3F1EC)
/**
 * Both lock screen inks repeat the fourth and fifth DarkHohoColors values as fixed constants, so
 * neither changes under the light palette.
 */
val LockScreenInkMuted = Color(0xFFA39E95)

/**
 * Six positional styles, from 44sp down to 12sp, all with tabular digits so changing numbers keep
 * a steady width.
 */
val DefaultHohoTypography = HohoTypography(
    TextStyle(
        fontSize = 44.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 48.sp,
    ),
    TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 34.sp,
    ),
    TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 26.sp,
    ),
    TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 24.sp,
    ),
    TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 20.sp,
    ),
    TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
        fontFeatureSettings = TABULAR_NUMS,
        lineHeight = 16.sp,
    ),
)

/**
 * With a static local, a new provided value recomposes the whole subtree rather than only its
 * readers, which suits a rarely switched palette.
 */
val LocalHohoColors: ProvidableCompositionLocal<HohoColors> = staticCompositionLocalOf { LightHohoColors }

val LocalHohoTypography: ProvidableCompositionLocal<HohoTypography> =
    staticCompositionLocalOf { DefaultHohoTypography }

@Composable
fun HohoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only the colours depend on darkTheme, which defaults to the system setting; typography is
    // the same in both modes.
    val colors = if (darkTheme) DarkHohoColors else LightHohoColors
    val typography = DefaultHohoTypography
    CompositionLocalProvider(
        LocalHohoColors provides colors,
        LocalHohoTypography provides typography,
    ) {
        // MaterialTheme sits inside the provider, so Material components and Hoho tokens read the
        // same palette.
        MaterialTheme(
            colorScheme = colors.toMaterialScheme(),
            typography = typography.toMaterialTypography(),
            content = content,
        )
    }
}

fun HohoColors.toMaterialScheme(): ColorScheme {
    // Copying Material's own scheme keeps its defaults for roles not overridden below; onPrimary
    // serves all four accent roles, and only surfaceContainerHighest differs from surface.
    val base = if (isDark) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primarySoft,
        onPrimaryContainer = ink,
        secondary = safe,
        onSecondary = onPrimary,
        secondaryContainer = safeSoft,
        onSecondaryContainer = ink,
        tertiary = warn,
        onTertiary = onPrimary,
        tertiaryContainer = warnSoft,
        onTertiaryContainer = ink,
        background = bg,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceVariant = surfaceMuted,
        onSurfaceVariant = inkMuted,
        error = danger,
        onError = onPrimary,
        errorContainer = dangerSoft,
        onErrorContainer = ink,
        outline = line,
        outlineVariant = line,
        surfaceContainer = surface,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = surfaceMuted,
        surfaceContainerLow = surface,
        surfaceContainerLowest = surface,
    )
}

/**
 * All fifteen Material roles reuse the six styles; titleMedium and bodyMedium copies keep weight
 * and digit settings at 18/24sp and 14/20sp.
 */
fun HohoTypography.toMaterialTypography(): Typography = Typography(
    displayLarge = display,
    displayMedium = display,
    displaySmall = display,
    headlineLarge = headline,
    headlineMedium = headline,
    headlineSmall = headline,
    titleLarge = title,
    titleMedium = title.copy(fontSize = 18.sp, lineHeight = 24.sp),
    titleSmall = label,
    bodyLarge = body,
    bodyMedium = body.copy(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = caption,
    labelLarge = label,
    labelMedium = caption,
    labelSmall = caption,
)
