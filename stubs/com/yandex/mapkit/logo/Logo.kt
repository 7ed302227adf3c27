// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.logo

enum class HorizontalAlignment { RIGHT }

enum class VerticalAlignment { TOP, BOTTOM }

data class Alignment(val horizontal: HorizontalAlignment, val vertical: VerticalAlignment)

class Logo {
    var placement: Alignment? = null

    fun setAlignment(alignment: Alignment) { placement = alignment }
}
