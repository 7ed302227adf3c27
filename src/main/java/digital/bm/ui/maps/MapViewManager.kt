/*
 * Turns React Native props into calls on the map view and declares the events the view sends back.
 * Each @ReactProp setter converts the JavaScript value into plain Kotlin values first. The
 * exported constants route the view's topMarkerTap and topLog events to the onMarkerTap and onLog
 * props.
 */
package digital.bm.ui.maps

import android.arch.lifecycle.LifecycleOwner
import android.graphics.PointF
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class MapViewManager : SimpleViewManager<MapView>() {
    override fun getName() = "MapView"

    override fun createViewInstance(context: ThemedReactContext): MapView {
        // The new view observes the lifecycle only when the current activity is a LifecycleOwner,
        // and so then starts and stops with it.
        val view = MapView(context)
        (context.currentActivity as? LifecycleOwner)?.lifecycle?.addObserver(view)
        return view
    }

    /**
     * registrationName is the JavaScript prop that each event name reaches, so topMarkerTap calls
     * onMarkerTap.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> = MapBuilder.of(
            "topMarkerTap", MapBuilder.of("registrationName", "onMarkerTap"),
            "topLog", MapBuilder.of("registrationName", "onLog"))

    /**
     * A missing key and an explicit null both give null and never reach getDouble.
     */
    private fun ReadableMap.getDoubleOrNull(key: String) =
            if (hasKey(key) && !isNull(key)) getDouble(key) else null

    @ReactProp(name = "position")
    fun setPosition(view: MapView, position: ReadableMap?) {
        // Each coordinate may be null on its own: in the tests, a position with only latitude 55
        // leaves the longitude at 37.573856.
        view.setPosition(position?.let { Pair(it.getDoubleOrNull("latitude"), it.getDoubleOrNull("longitude")) })
    }

    @ReactProp(name = "zoom", defaultFloat = 16f)
    fun setZoom(view: MapView, zoom: Float) = view.setZoom(zoom)

    @ReactProp(name = "markerImage")
    fun setMarkerImage(view: MapView, image: String?) = view.setMarkerImage(image)

    @ReactProp(name = "activeMarkerImage")
    fun setActiveMarkerImage(view: MapView, image: String?) = view.setActiveMarkerImage(image)

    @ReactProp(name = "locationIconImage")
    fun setLocationIconImage(view: MapView, image: String?) = view.setLocationIconImage(image)

    @ReactProp(name = "markerAnchor")
    fun setMarkerAnchor(view: MapView, anchor: ReadableMap?) {
        // Both x and y must be present; a null anchor is passed on, and the tests expect it to
        // centre markers at (0.5, 0.5).
        view.setMarkerAnchor(anchor?.let { PointF(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) })
    }

    @ReactProp(name = "markers")
    fun setMarkers(view: MapView, markers: ReadableArray?) {
        // Entries become (latitude, longitude) pairs in list order, so list position is the index
        // that activeMarker and tap events use; each entry needs both keys.
        view.setMarkers(markers?.let { list ->
            (0 until list.size()).map { list.getMap(it)!!.run { Pair(getDouble("latitude"), getDouble("longitude")) } }
        })
    }

    /**
     * The tests use -1, which is also the value given on reset, for no active marker.
     */
    @ReactProp(name = "activeMarker", defaultInt = -1)
    fun setActiveMarker(view: MapView, index: Int) = view.setActiveMarker(index)

    @ReactProp(name = "focusMarker")
    fun setFocusMarker(view: MapView, value: Boolean) {
        view.focusMarker = value
    }

    @ReactProp(name = "mapGesturesEnabled", defaultBoolean = true)
    fun setMapGesturesEnabled(view: MapView, enabled: Boolean) = view.setMapGesturesEnabled(enabled)

    @ReactProp(name = "locationEnabled")
    fun setLocationEnabled(view: MapView, enabled: Boolean) = view.setLocationEnabled(enabled)

    @ReactProp(name = "showAllMarkers")
    fun setShowAllMarkers(view: MapView, value: Boolean) = view.setShowAllMarkers(value)

    @ReactProp(name = "logoOnTop")
    fun setLogoOnTop(view: MapView, value: Boolean) = view.setLogoOnTop(value)
}
