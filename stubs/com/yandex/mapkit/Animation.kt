// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit

data class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH }
}
