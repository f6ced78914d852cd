package app.hoho.parent.ui

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

// Sends the user back to the login screen and clears the whole back stack.
internal class LoginNavigator(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        nav.navigate(Routes.LOGIN) {
            // Inclusive also drops the start entry, so Back from login cannot reach earlier
            // screens.
            popUpTo(0) { inclusive = true }
        }
    }
}
