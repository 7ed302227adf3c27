// A stand-in for Yandex MapKit, which no registry here serves.
package com.yandex.mapkit.layers

class ObjectEvent
