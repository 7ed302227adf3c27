// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.runtime.image

import android.graphics.Bitmap

class ImageProvider(val image: Bitmap) {
    companion object {
        fun fromBitmap(bitmap: Bitmap) = ImageProvider(bitmap)
    }
}
