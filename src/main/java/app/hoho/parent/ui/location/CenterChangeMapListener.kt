/*
 * Passes the map's current center to a callback on each scroll event and ignores zoom events.
 */
package app.hoho.parent.ui.location

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** 지도 중심 변경 리스너. */
internal class CenterChangeMapListener(
    private val onCenterChanged: (GeoPoint) -> Unit,
    private val map: MapView,
) : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        // Copies the center's latitude and longitude into a new GeoPoint, so the callback gets its
        // own point object.
        val c = map.mapCenter
        onCenterChanged(GeoPoint(c.latitude, c.longitude))
        return false
    }
    /**
     * A zoom event never calls the callback.
     */
    override fun onZoom(event: ZoomEvent?): Boolean = false
}
