package app.hoho.core.ui

import androidx.compose.runtime.Composable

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
     * Read from composition locals, so only callable during composition; spacing and shapes below
     * are constants.
     */
    val colors: HohoColors
        @Composable get() = LocalHohoColors.current

    val typography: HohoTypography
        @Composable get() = LocalHohoTypography.current

    val spacing: HohoSpacing
        get() = HohoSpacing

    val shapes: HohoShapes
        get() = HohoShapes
}
