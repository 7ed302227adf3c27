// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.logo.Logo
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.runtime.image.ImageProvider
import kotlin.math.log2

data class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

class Map {
    val mapObjects = MapObjectCollection()
    val logo = Logo()
    val userLocationLayer = UserLocationLayer()
    var camera: CameraPosition? = null
    var animation: Animation? = null
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true

    fun move(position: CameraPosition) = move(position, null, null)

    /**
     * Stores the position and animation at once and ignores the callback, whereas MapKit moves the
     * camera over the animation and tells the callback when the move ends.
     */
    fun move(position: CameraPosition, animation: Animation?, callback: CameraCallback?) {
        camera = position
        this.animation = animation
    }

    fun setFastTapEnabled(enabled: Boolean) {}

    /** Centres on the box, at the zoom at which one 256-pixel tile spans the box's larger side. */
    fun cameraPosition(box: BoundingBox) = box.run {
        // MapKit fits the box to the map window's size, while this stub ignores any view size.
        val span = maxOf(northEast.latitude - southWest.latitude, northEast.longitude - southWest.longitude)
        CameraPosition(Point((southWest.latitude + northEast.latitude) / 2, (southWest.longitude + northEast.longitude) / 2),
                log2(360 / span).toFloat(), 0f, 0f)
    }

    interface CameraCallback
}

open class MapObject

interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

class IconStyle {
    var anchorPoint: PointF? = null

    fun setAnchor(anchor: PointF) { anchorPoint = anchor }
}

class PlacemarkMapObject(val geometry: Point, var image: ImageProvider?, var style: IconStyle) : MapObject() {
    val tapListeners = mutableListOf<MapObjectTapListener>()

    fun setIcon(image: ImageProvider) { this.image = image }

    fun setIcon(image: ImageProvider, style: IconStyle) {
        this.image = image
        this.style = style
    }

    fun setIconStyle(style: IconStyle) { this.style = style }

    fun addTapListener(listener: MapObjectTapListener) { tapListeners += listener }
}

class MapObjectCollection : MapObject() {
    val placemarks = mutableListOf<PlacemarkMapObject>()
    val collections = mutableListOf<MapObjectCollection>()

    fun addCollection() = MapObjectCollection().also { collections += it }

    fun addPlacemark(point: Point, image: ImageProvider, style: IconStyle) =
        PlacemarkMapObject(point, image, style).also { placemarks += it }

    fun clear() {
        placemarks.clear()
        collections.clear()
    }
}

class CircleMapObject : MapObject() {
    var fillColor = 0
}
