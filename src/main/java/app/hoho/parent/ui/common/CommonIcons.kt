/*
 * Holds icon content lambdas shared by the common widgets; the back arrow draws the auto-mirrored
 * rounded arrow tinted with the theme's ink colour.
 */
package app.hoho.parent.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import app.hoho.core.ui.HohoTheme

internal object CommonIcons {
  /**
   * Created once in this object, so every user shares the same icon lambda instance.
   */
  val backArrow: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "뒤로", tint = HohoTheme.colors.ink)
  }
}
