/*
 * Holds no state; all parent screens are composed beneath this theme.
 */
package app.hoho.parent

import androidx.compose.runtime.Composable
import app.hoho.core.ui.HohoTheme
import app.hoho.parent.ui.ParentRoot

/** 부모 앱의 최상위 컴포저블 — HohoTheme 안에 [ParentRoot]를 놓는다. */
@Composable
fun ParentApp() {
    HohoTheme { ParentRoot() }
}
