/*
 * Wraps the Yandex MapKit map as a React Native view: props arrive through the public setters, and
 * marker taps and log messages go back to JavaScript as events. Marker coordinates come in through
 * setMarkers, but placemarks are drawn only after the marker bitmap has loaded asynchronously.
 * Until then pendingRender holds the render, and the setMarkerImage callback completes it. Each
 * placemark shows its 1-based index drawn on a bitmap, and the active marker swaps to a separate
 * bitmap. Camera centre and zoom are kept in fields, so each camera move reuses whichever value
 * was set last.
 */
package digital.bm.ui.maps

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.graphics.Bitmap
import android.graphics.PointF
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.logo.Alignment
import com.yandex.mapkit.logo.HorizontalAlignment
import com.yandex.mapkit.logo.VerticalAlignment
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.user_location.UserLocationObjectListener
import com.yandex.mapkit.user_location.UserLocationView
import com.yandex.runtime.image.ImageProvider
import digital.bm.drawLabelOnBitmap
import digital.bm.getBundledImage

/**
 * Acts as its own tap listener for every placemark it adds and as the user-location object
 * listener, and follows a lifecycle through startListener and stopListener.
 */
class MapView(private val context: ThemedReactContext) : com.yandex.mapkit.mapview.MapView(context), LifecycleObserver,
        MapObjectTapListener,
        UserLocationObjectListener {
    /**
     * The image-name fields hold the last requested name so a repeated prop skips reloading; each
     * bitmap stays null until its load callback runs.
     */
    private var markerBitmap: Bitmap? = null
    private var activeMarkerBitmap: Bitmap? = null
    private var locationIconBitmap: Bitmap? = null
    private var markerImage: String? = null
    private var activeMarkerImage: String? = null
    private var locationIconImage: String? = null
    private lateinit var mapObjects: MapObjectCollection
    /**
     * True when setMarkers arrived before markerBitmap existed; only the setMarkerImage callback
     * clears it and renders.
     */
    private var pendingRender = false
    /**
     * -1 means no marker is active.
     */
    private var activeMarker = -1
    /**
     * Pairs are (latitude, longitude); markers holds the placemarks in the same order, so a list
     * index identifies both.
     */
    private var markersData: List<Pair<Double, Double>>? = null
    private var markers: List<PlacemarkMapObject>? = null
    private var zoom = 16f
    /**
     * Camera centre used until setPosition supplies coordinates.
     */
    private var position = Pair(55.751574, 37.573856)
    private var markerAnchor: PointF = PointF(0.5f, 0.5f)
    private var showAllMarkers = false
    public var focusMarker = false
    private var logoOnTop = false

    init {
        // Starts the MapKit view at once, and keeps markers in their own collection so
        // renderMarkers can clear them without touching other map objects.
        onStart()
        mapObjects = map.mapObjects.addCollection()
    }

    fun onLog(message: String) {
        val event = Arguments.createMap()
        event.putString("message", message)
        // Sent to the JS component matching this view's id under the "topLog" event name.
        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "topLog", event)
    }

    fun onMarkerTap(index: Int) {
        val event = Arguments.createMap()
        event.putInt("index", index)
        context.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "topMarkerTap", event)
    }

    public fun setPosition(positionData: Pair<Double?, Double?>?) {
        if (positionData != null) {
            // A null coordinate keeps the stored one, e.g. (null, 37.6) keeps the latitude and
            // changes the longitude; a null pair still moves the camera to the stored position.
            position = Pair(positionData.first ?: position.first, positionData.second
                    ?: position.second)
        }
        map.move(
            CameraPosition(Point(position.first, position.second), zoom, 0f, 0f)
        )
    }

    /**
     * Jumps without animation and keeps the current centre.
     */
    public fun setZoom(value: Float) {
        zoom = value
        map.move(
            CameraPosition(Point(position.first, position.second), zoom, 0f, 0f)
        )
    }

    public fun setMarkerImage(image: String?) {
        // Null or an unchanged name returns early, so an equal prop never reloads.
        if (image == null || image == markerImage) {
            return
        }
        markerImage = image

        getBundledImage(context, image) { b ->
            markerBitmap = b
            // Markers requested before this bitmap existed are drawn now.
            if (pendingRender) {
                pendingRender = false
                renderMarkers()
            }
        }
    }

    public fun setActiveMarkerImage(image: String?) {
        if (image == null || image == activeMarkerImage) {
            return
        }
        activeMarkerImage = image

        // Used by later renders and setActiveMarker; placemarks already drawn keep their icons.
        getBundledImage(context, image) { b ->
            activeMarkerBitmap = b
        }
    }

    public fun setLocationIconImage(image: String?) {
        if (image == null || image == locationIconImage) {
            return
        }
        locationIconImage = image

        // Read only in onObjectAdded, so it takes effect only if loaded before the user-location
        // object appears.
        getBundledImage(context, image) { b ->
            locationIconBitmap = b
        }
    }

    public fun setMarkerAnchor(anchor: PointF?) {
        val oldX = markerAnchor.x
        val oldY = markerAnchor.y

        // Null resets the anchor to the icon centre.
        if (anchor === null) {
            markerAnchor.set(0.5f, 0.5f)
        } else {
            markerAnchor = anchor
        }

        // An unchanged anchor skips restyling.
        if (markerAnchor.x == oldX && markerAnchor.y == oldY) {
            return
        }

        val style = getMarkerStyle()

        // Restyles existing placemarks in place rather than redrawing them.
        if (markers != null) {
            for (marker in markers!!) {
                marker.setIconStyle(style)
            }
        }
    }

    public fun setMarkers(list: List<Pair<Double, Double>>?) {
        map.setFastTapEnabled(true)
        markersData = list
        // addMarker needs the base bitmap, so the render is deferred until it loads.
        if (markerBitmap === null) {
            pendingRender = true
            return
        }

        renderMarkers()
    }

    public fun setActiveMarker(index: Int) {
        // Redraws the previously active marker with the normal bitmap and its label; for example,
        // activeMarker 2 is relabelled "3".
        if (activeMarker != -1 && markers != null && markerImage != null) {
            val oldIndex: Int = activeMarker
            markers!!.getOrNull(oldIndex)?.setIcon(
                    ImageProvider.fromBitmap(drawLabelOnBitmap(context, (oldIndex + 1).toString(),
                        markerBitmap!!)), getMarkerStyle())
        }
        activeMarker = index
        // The new active marker is redrawn only once the active bitmap has loaded; otherwise it
        // keeps its current icon.
        if (activeMarker != -1 && markers != null && activeMarkerBitmap != null) {
            val newIndex: Int = activeMarker
            markers!![newIndex].setIcon(
                    ImageProvider.fromBitmap(drawLabelOnBitmap(context, (newIndex + 1).toString(),
                        activeMarkerBitmap!!)), getMarkerStyle())
        }
        // With focusMarker set, the camera pans smoothly to the active marker's coordinates and
        // keeps the zoom.
        if (focusMarker && activeMarker != -1) {
            animatePosition(markersData!![activeMarker])
        }
    }

    public fun setMapGesturesEnabled(enabled: Boolean) {
        // All four gesture kinds are switched together.
        mapWindow.map.apply {
            this.isTiltGesturesEnabled = enabled
            this.isZoomGesturesEnabled = enabled
            this.isRotateGesturesEnabled = enabled
            this.isScrollGesturesEnabled = enabled
        }
    }

    public fun setLocationEnabled(enabled: Boolean) {
        map.apply {
            val userLocationLayer = this.userLocationLayer
            userLocationLayer.isEnabled = enabled

            // The listener is attached only when enabling; disabling leaves it registered.
            if (enabled) {
                userLocationLayer.setObjectListener(this@MapView)
            }
        }
    }

    public fun setShowAllMarkers(value: Boolean) {
        showAllMarkers = value
        // While a render is pending, renderMarkers frames the markers itself after drawing them.
        if (showAllMarkers && !pendingRender) {
            moveCameraToShowAllMarkers()
        }
    }

    public fun setLogoOnTop(value: Boolean) {
        logoOnTop = value
        if (logoOnTop) {
            map.logo.setAlignment(
                    Alignment(HorizontalAlignment.RIGHT, VerticalAlignment.TOP))
        } else {
            map.logo.setAlignment(
                    Alignment(HorizontalAlignment.RIGHT, VerticalAlignment.BOTTOM))
        }
    }

    /**
     * Same null-merging as setPosition, but with a smooth 0.5-second move.
     */
    private fun animatePosition(positionData: Pair<Double?, Double?>?) {
        if (positionData != null) {
            position = Pair(positionData.first ?: position.first, positionData.second
                    ?: position.second)
        }
        map.move(
                CameraPosition(Point(position.first, position.second), zoom, 0f, 0f),
                Animation(Animation.Type.SMOOTH, 0.5f), null)
    }

    /**
     * Animated counterpart of setZoom, keeping the current centre.
     */
    private fun animateZoom(value: Float) {
        zoom = value
        map.move(
                CameraPosition(Point(position.first, position.second), zoom, 0f, 0f),
                Animation(Animation.Type.SMOOTH, 0.5f), null)
    }

    /**
     * Builds a new style on each call, all sharing the current markerAnchor object.
     */
    private fun getMarkerStyle(): IconStyle {
        return IconStyle().apply {
            this.setAnchor(markerAnchor)
        }
    }

    /**
     * Draws the current list afresh; setMarkers calls it for each new list.
     */
    private fun renderMarkers() {
        // Clearing first means each render replaces the earlier placemarks instead of adding to
        // them.
        mapObjects.clear()

        if (markersData != null) {
            // Passing the index keeps each label and the active check aligned with the list
            // position.
            markers = markersData!!.indices.map { i: Int -> this.addMarker(markersData!![i].first, markersData!![i].second, i) }
        }

        if (showAllMarkers) {
            moveCameraToShowAllMarkers()
        }
    }

    private fun addMarker(latitude: Double, longitude: Double, i: Int): PlacemarkMapObject {
        val bitmap: Bitmap
        // Only the marker matching activeMarker uses the active bitmap, once that has loaded.
        if (i == activeMarker) {
            bitmap = activeMarkerBitmap ?: markerBitmap!!
        } else {
            bitmap = markerBitmap!!
        }

        // The icon is the chosen bitmap with the 1-based position drawn on it by
        // drawLabelOnBitmap.
        return mapObjects.addPlacemark(Point(latitude, longitude),
                ImageProvider.fromBitmap(
                    drawLabelOnBitmap(context, (i + 1).toString(), bitmap)),
                IconStyle().apply {
                    this.setAnchor(markerAnchor)
                }).apply {
            // Each placemark reports taps to onMapObjectTap.
            this.addTapListener(this@MapView)
        }
    }

    private fun moveCameraToShowAllMarkers() {
        if (markersData != null) {
            // Two or more markers are framed by a bounding box; exactly one is centred at the
            // current zoom; an empty list leaves the camera alone.
            if (markersData!!.size > 1) {
                var southWestLat = markersData!![0].first
                var southWestLon = markersData!![0].second
                var northEastLat = markersData!![0].first
                var northEastLon = markersData!![0].second

                for (marker in markersData!!) {
                    val lat = marker.first
                    val lon = marker.second

                    if (lat < southWestLat) southWestLat = lat
                    if (lat > northEastLat) northEastLat = lat
                    if (lon > northEastLon) northEastLon = lon
                    if (lon < southWestLon) southWestLon = lon
                }
                // padding
                var padding =
                        if (northEastLat - southWestLat > northEastLon - southWestLon
                        ) northEastLat -
                            southWestLat else northEastLon -
                        southWestLon
                // The padding is the larger span divided by 3. With a latitude span of 0.06 and a
                // longitude span of 0.03, padding is 0.02; the south edge moves 0.016 and the
                // other three edges move 0.02.
                padding /= 3 // divider
                // adjust bounding box by the padding
                southWestLat -= padding * 0.8
                southWestLon -= padding
                northEastLat += padding
                northEastLon += padding

                // cameraPosition computes a camera position that fits the box, and move applies it
                // without animation.
                mapWindow.map.cameraPosition(
                    BoundingBox(
                        Point(southWestLat, southWestLon),
                        Point(northEastLat, northEastLon)
                    )).apply {
                    mapWindow.map.move(this)
                }
            } else if (markersData!!.size == 1) {
                mapWindow.map.move(
                        CameraPosition(Point(markersData!![0].first, markersData!![0].second), zoom,
                                0f, 0f))
            }

        }
    }

    override fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean {
        // The cast relies on tap listeners being attached only to placemarks in addMarker.
        val latitude = (mapObject as PlacemarkMapObject).geometry.latitude
        val longitude = mapObject.geometry.longitude
        // find the index of the marker
        if (markers != null) {
            // Matches on exact coordinates, so duplicate coordinates resolve to the first index.
            val markerIndex: Int =
                    markers!!.indexOfFirst { (it.geometry.latitude == latitude
                            && it.geometry.longitude == longitude) }

            if (markerIndex > -1) {
                onMarkerTap(markerIndex)
            }

            // The tap is reported as handled whether or not a marker matched.
            return true
        }
        return true
    }

    /**
     * Forwards lifecycle start and stop to the MapKit view.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun startListener() {
        onStart()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stopListener() {
        onStop()
    }

    override fun onObjectAdded(view: UserLocationView) {
        // When loaded, the custom icon replaces both the arrow and the pin; otherwise the defaults
        // remain.
        if (locationIconBitmap != null) {
            val iconProvider = ImageProvider.fromBitmap(locationIconBitmap!!)
            view.arrow.setIcon(iconProvider)
            view.pin.setIcon(iconProvider)
        }
        // The accuracy circle fill is set whether or not a custom icon was applied.
        view.accuracyCircle.fillColor = 0x0C000000
    }

    /**
     * Updates and removals of the user-location object need no handling here.
     */
    override fun onObjectUpdated(view: UserLocationView, event: ObjectEvent) {
    }

    override fun onObjectRemoved(view: UserLocationView) {
    }
}
