// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)

data class BoundingBox(val southWest: Point, val northEast: Point)
