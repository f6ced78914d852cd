/*
 * Supplies the navigation content lambdas for the requests and location routes. Each is created
 * once when the object initialises, so registering a destination reuses the same instance; the
 * lambdas ignore their NavBackStackEntry and take no route arguments.
 */
package app.hoho.parent.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import app.hoho.parent.ui.location.LocationScreen
import app.hoho.parent.ui.requests.RequestsScreen

/**
 * Each field holds one lambda for the life of the process, so every reader gets the same instance.
 */
internal object ParentRouteContents {
    // Cached route content for the requests and location destinations.
    @JvmField val requestsContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RequestsScreen()
    }

    @JvmField val locationContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LocationScreen()
    }
}
