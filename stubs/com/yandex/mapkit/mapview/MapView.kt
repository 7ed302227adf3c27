// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.mapview

import android.content.Context
import android.view.View
import com.yandex.mapkit.map.Map

class MapWindow(val map: Map)

open class MapView(context: Context) : View(context) {
    val map = Map()
    val mapWindow = MapWindow(map)
    var started = false

    /**
     * Only sets a flag, whereas MapKit's onStart starts the map.
     */
    fun onStart() { started = true }

    fun onStop() { started = false }
}
