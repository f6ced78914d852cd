/*
 * Bundles a tab's two route strings with its label and icon.
 */
package app.hoho.parent.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tab(val route: String, val navRoute: String, val label: String, val icon: ImageVector)
