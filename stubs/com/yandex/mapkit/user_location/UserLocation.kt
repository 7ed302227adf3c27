// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.user_location

import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.PlacemarkMapObject

interface UserLocationObjectListener {
    fun onObjectAdded(view: UserLocationView)

    fun onObjectRemoved(view: UserLocationView)

    fun onObjectUpdated(view: UserLocationView, event: ObjectEvent)
}

class UserLocationView {
    val arrow = PlacemarkMapObject(Point(0.0, 0.0), null, IconStyle())
    val pin = PlacemarkMapObject(Point(0.0, 0.0), null, IconStyle())
    val accuracyCircle = CircleMapObject()
}

class UserLocationLayer {
    var isEnabled = false
    val view = UserLocationView()

    /** With the layer on, the user's location object appears at once, as on a device with a fix. */
    fun setObjectListener(listener: UserLocationObjectListener) {
        if (isEnabled) listener.onObjectAdded(view)
    }
}
