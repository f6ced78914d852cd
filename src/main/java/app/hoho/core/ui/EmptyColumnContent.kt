/*
 * Shared ColumnScope content lambda that emits nothing, for content slots.
 */
package app.hoho.core.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
