/*
 * Runs the map view as React Native would, without its native bridge, and prints what the map
 * holds after each group of props. The shadows replace the bridge's native parts and turn canvas
 * text into bitmap descriptions, so labels print as text. Host routes props through the real view
 * manager and records the events sent to JavaScript. MapExample steps through the props and prints
 * the camera, placemarks, logo, gestures, location icon and events.
 */
package digital.bm.ui.maps

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.facebook.react.bridge.*
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.yandex.runtime.image.ImageProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import java.lang.reflect.Proxy

/**
 * Fully qualified framework drawable names, which getIdentifier resolves whatever type it is
 * given; the tests use them as marker and location images.
 */
const val STAR = "android:drawable/star_big_on"
const val ACTIVE_STAR = "android:drawable/star_big_off"

fun point(latitude: Double, longitude: Double) = JavaOnlyMap.of("latitude", latitude, "longitude", longitude)

/** Shadows for React Native's bridge, which is native: Java maps, and no library to load. */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * Plain Java maps print as {index=1}, the form that the recorded events take.
         */
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()
    }
}

@Implements(ReactBridge::class)
class ShadowReactBridge {
    companion object {
        @JvmStatic @Implementation
        fun staticInit() = Unit
    }
}

/** Legacy graphics draw no pixels: this canvas writes its texts into its bitmap's description. */
@Implements(Canvas::class)
class ShadowLabelCanvas : ShadowLegacyCanvas() {
    /**
     * Kept from the constructor because drawText needs the bitmap that this canvas draws into.
     */
    private lateinit var bitmap: Bitmap

    @Implementation
    override fun __constructor__(bitmap: Bitmap) {
        this.bitmap = bitmap
        super.__constructor__(bitmap)
    }

    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        // Only the text is appended, so position and paint are ignored and a marker label reads
        // as, for example, 1.
        shadowOf(bitmap).appendDescription(text)
    }
}

/** What an icon shows: its label, if any, on the image that it was drawn from. */
fun describe(icon: ImageProvider?) = shadowOf(icon!!.image).run {
    (createdFromBitmap?.let { "$description on ${shadowOf(it).description}" } ?: description).replace("Bitmap for resource:", "")
}

/** React Native's part of the host: JavaScript keeps the events, props apply as the UI manager does. */
class Host(activity: Activity? = null) {
    /**
     * Each entry is an event name and its payload as receiveEvent got them, for example topLog
     * {message=ready}.
     */
    val events = mutableListOf<String>()
    private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val manager = MapPackage().createViewManagers(reactContext)[0] as MapViewManager

    init {
        // One proxy plays the Catalyst instance, its queue configuration and the event emitter:
        // the two getters return the proxy itself, receiveEvent records its second and third
        // arguments (event name and payload), and every other call gets null.
        val bridge = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CatalystInstance::class.java,
                ReactQueueConfiguration::class.java, RCTEventEmitter::class.java)) { proxy, method, args ->
            if (method.name == "receiveEvent") events += "${args[1]} ${args[2]}"
            proxy.takeIf { method.name == "getJSModule" || method.name == "getReactQueueConfiguration" }
        }
        // The context then asks the proxy for JS modules, so events that the view emits reach
        // receiveEvent.
        reactContext.initializeWithInstance(bridge as CatalystInstance)
        // Resuming sets the context's current activity, which createViewInstance needs to tie the
        // view to the lifecycle.
        activity?.let { reactContext.onHostResume(it) }
    }

    fun createView() = manager.createView(ThemedReactContext(reactContext, reactContext), JSResponderHandler())

    fun props(view: MapView, vararg keysAndValues: Any?) =
            manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*keysAndValues)))
}

/** The example: React Native's part, and what the map shows after each step. */
@RunWith(RobolectricTestRunner::class)
class MapExample {
    private val host = Host()
    private val view = host.createView()

    private fun step(title: String, vararg props: Any?) {
        // One key and value per update, in the given order, because some props depend on earlier
        // ones.
        props.toList().chunked(2).forEach { host.props(view, *it.toTypedArray()) }
        println("== $title")
        view.map.run {
            println("camera: $camera, $animation")
            mapObjects.collections.single().placemarks.forEach { println("${it.geometry}: ${describe(it.image)}, ${it.style.anchorPoint}") }
            println("logo: ${logo.placement}; gestures: $isScrollGesturesEnabled; user location: ${userLocationLayer.view.arrow.image?.let(::describe)}")
        }
        host.events.forEach { println("event to JavaScript: $it") }
        host.events.clear()
    }

    @Test
    fun run() {
        step("camera", "position", point(55.75, 37.62), "zoom", 12.0)
        step("markers, then images", "markers", JavaOnlyArray.of(point(55.7, 37.5), point(55.8, 37.7), point(55.75, 37.6)),
                "markerImage", STAR, "activeMarkerImage", ACTIVE_STAR)
        step("active marker, anchor", "focusMarker", true, "activeMarker", 1, "markerAnchor", JavaOnlyMap.of("x", 0.5, "y", 1.0))
        step("show all, options, user location", "showAllMarkers", true, "mapGesturesEnabled", false, "logoOnTop", true,
                "locationIconImage", STAR, "locationEnabled", true)
        // Calls the third marker's tap listener directly in place of a touch; going by the tests,
        // JavaScript should get topMarkerTap {index=2}.
        val third = view.map.mapObjects.collections.single().placemarks[2]
        third.tapListeners.forEach { it.onMapObjectTap(third, third.geometry) }
        view.onLog("example done")
        step("tap and log")
    }
}
