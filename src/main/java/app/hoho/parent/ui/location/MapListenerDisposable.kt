/*
 * Serves as the result of a Compose DisposableEffect: on dispose it unregisters the center
 * listener and the lifecycle observer, then detaches the map.
 */
package app.hoho.parent.ui.location

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import org.osmdroid.views.MapView

/** MapListener 제거 + Lifecycle observer 제거 + MapView.onDetach() 을 일괄 묶는다. */
internal class MapListenerDisposable(
    private val map: MapView,
    private val listener: CenterChangeMapListener,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        map.removeMapListener(listener)
        lifecycle.removeObserver(observer)
        // Runs last, after both removals, so neither the listener nor the observer is still
        // registered when the map detaches.
        map.onDetach()
    }
}
