/*
 * Drives the map view through the view manager's props, as React Native would, and checks what it
 * builds on the map: camera, labelled marker icons, anchors, gestures, logo placement, user
 * location styling and events sent to JavaScript. Each test gets a fresh Host and view. placemarks
 * and icons are read again from the map's single collection on every access, so they always show
 * the latest props.
 */
package digital.bm.ui.maps

import android.graphics.PointF
import android.support.v4.app.SupportActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.logo.*
import com.yandex.mapkit.map.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    private val host = Host()
    private val view = host.createView()
    private val placemarks get() = view.map.mapObjects.collections.single().placemarks
    /**
     * Each icon reads as its label on its source image, such as 1 on android:drawable/star_big_on.
     */
    private val icons get() = placemarks.map { describe(it.image) }

    /**
     * The images come first; markers appear only once the marker image has loaded, as
     * markersWaitForAnImageThatLoadsByName checks.
     */
    private fun showTwoMarkers() {
        host.props(view, "markerImage", STAR)
        host.props(view, "activeMarkerImage", ACTIVE_STAR)
        host.props(view, "markers", JavaOnlyArray.of(point(55.7, 37.5), point(55.8, 37.7)))
    }

    @Test
    fun createsAStartedViewThatFollowsTheActivity() {
        // setup takes the activity through create, start and resume, so a view created afterwards
        // must already be started.
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup()
        val view = Host(activity.get()).createView()
        assertTrue(view.started)
        activity.pause().stop()
        assertFalse(view.started)
        activity.start()
        assertTrue(view.started)
    }

    @Test
    fun positionAndZoomMoveTheCamera() {
        // A lone latitude keeps the view's longitude of 37.573856, as the expected camera shows.
        host.props(view, "position", JavaOnlyMap.of("latitude", 55.0))
        host.props(view, "zoom", 10.0)
        assertEquals(CameraPosition(Point(55.0, 37.573856), 10f, 0f, 0f), view.map.camera)
    }

    @Test
    fun markersWaitForAnImageThatLoadsByName() {
        val missing = "android:drawable/no_such_image"
        host.props(view, "activeMarker", 0)
        host.props(view, "activeMarkerImage", missing)
        host.props(view, "markers", JavaOnlyArray.of(point(55.7, 37.5)))
        host.props(view, "markerImage", missing)
        // Both image names match no drawable, so the marker waits and nothing is placed.
        assertTrue(placemarks.isEmpty())
        host.props(view, "markerImage", STAR)
        host.props(view, "activeMarker", 0)
        // The active image never loaded, yet active marker 0 is expected to show the plain image.
        assertEquals(listOf("1 on $STAR"), icons)
    }

    @Test
    fun anUnchangedOrNullImageNameLoadsNothing() {
        host.props(view, "markerImage", STAR)
        // After this hint, a new decode would be 64 wide; the expected width of 32 shows that
        // repeating the name, or sending null, decodes nothing.
        ShadowBitmapFactory.provideWidthAndHeightHints(view.resources.getIdentifier(STAR, null, null), 64, 64)
        host.props(view, "markerImage", STAR)
        host.props(view, "markerImage", null)
        host.props(view, "markers", JavaOnlyArray.of(point(55.7, 37.5)))
        assertEquals(32, placemarks.single().image!!.image.width)
    }

    @Test
    fun markersAreLabelledFromOneAndTheActiveOneGetsTheActiveImage() {
        // Set before any markers exist, this still applies once they arrive: index 1 is the second
        // marker, which is labelled 2.
        host.props(view, "activeMarker", 1)
        showTwoMarkers()
        assertEquals(listOf("1 on $STAR", "2 on $ACTIVE_STAR"), icons)
        assertEquals(listOf(Point(55.7, 37.5), Point(55.8, 37.7)), placemarks.map { it.geometry })
        // Replacing the list drops the old placemarks, and after activeMarker 0 is set again the
        // only marker gets the active image.
        host.props(view, "markers", JavaOnlyArray.of(point(55.6, 37.4)))
        host.props(view, "activeMarker", 0)
        assertEquals(listOf("1 on $ACTIVE_STAR"), icons)
    }

    @Test
    fun theActiveMarkerMovesAndTheCameraGlidesToIt() {
        showTwoMarkers()
        host.props(view, "focusMarker", true)
        host.props(view, "activeMarker", 0)
        // Only the last change counts: the camera ends on marker 2 at zoom 16, with no zoom set,
        // through a smooth 0.5-second move.
        host.props(view, "activeMarker", 1)
        assertEquals(listOf("1 on $STAR", "2 on $ACTIVE_STAR"), icons)
        assertEquals(CameraPosition(Point(55.8, 37.7), 16f, 0f, 0f), view.map.camera)
        assertEquals(Animation(Animation.Type.SMOOTH, 0.5f), view.map.animation)
        // -1 leaves no marker active, so every marker goes back to the plain image.
        host.props(view, "activeMarker", -1)
        assertEquals(listOf("1 on $STAR", "2 on $STAR"), icons)
    }

    @Test
    fun theAnchorRestylesPlacedMarkersAndNullCentresThem() {
        showTwoMarkers()
        host.props(view, "markerAnchor", JavaOnlyMap.of("x", 0.5, "y", 1.0))
        assertEquals(listOf(PointF(0.5f, 1f)), placemarks.map { it.style.anchorPoint }.distinct())
        host.props(view, "markerAnchor", null)
        assertEquals(listOf(PointF(0.5f, 0.5f)), placemarks.map { it.style.anchorPoint }.distinct())
    }

    @Test
    fun showAllFramesTheMarkersWithPaddingOrCentresOnOne() {
        showTwoMarkers()
        host.props(view, "showAllMarkers", true)
        // Padding 0.2 / 3: the box spans 55.6467 (0.8 padding down) to 55.8667, 37.4333 to 37.7667.
        view.map.camera!!.run {
            // Zoom is log2(360 / 0.3333) = log2(1080) = 10.0768 by the stub's formula, the larger
            // side being the longitude span of 37.7667 - 37.4333.
            assertEquals(55.7567, target.latitude, 1e-4)
            assertEquals(37.6, target.longitude, 1e-4)
            assertEquals(10.0768, zoom.toDouble(), 1e-4)
        }

        // One marker has no span to frame, so the camera centres on it at zoom 16; showAllMarkers
        // set before the markers still applies.
        val single = host.createView()
        host.props(single, "showAllMarkers", true)
        host.props(single, "markerImage", STAR)
        host.props(single, "markers", JavaOnlyArray.of(point(55.7, 37.5)))
        assertEquals(CameraPosition(Point(55.7, 37.5), 16f, 0f, 0f), single.map.camera)
    }

    @Test
    fun gesturesSwitchTogetherAndTheLogoGoesTopOrBottom() {
        host.props(view, "mapGesturesEnabled", false)
        view.map.run { assertFalse(isTiltGesturesEnabled || isZoomGesturesEnabled || isRotateGesturesEnabled || isScrollGesturesEnabled) }
        host.props(view, "logoOnTop", true)
        assertEquals(Alignment(HorizontalAlignment.RIGHT, VerticalAlignment.TOP), view.map.logo.placement)
        host.props(view, "logoOnTop", false)
        assertEquals(VerticalAlignment.BOTTOM, view.map.logo.placement!!.vertical)
    }

    @Test
    fun theUserLocationShowsTheLocationIconAndAFaintCircle() {
        host.props(view, "locationIconImage", STAR)
        host.props(view, "locationEnabled", true)
        val layer = view.map.userLocationLayer
        assertEquals(listOf(STAR, STAR), listOf(describe(layer.view.arrow.image), describe(layer.view.pin.image)))
        // Black with an alpha of 0x0C out of 0xFF.
        assertEquals(0x0C000000, layer.view.accuracyCircle.fillColor)
    }

    @Test
    fun markerTapsAndLogsReachJavaScriptAndOtherTapsAreConsumed() {
        showTwoMarkers()
        val second = placemarks[1]
        // A marker's listener consumes the tap and reports its zero-based index, 1 for the second
        // marker.
        assertTrue(second.tapListeners.single().onMapObjectTap(second, second.geometry))
        // A tap on an object the view did not place is also consumed but sends no event, as the
        // event list shows.
        assertTrue(view.onMapObjectTap(PlacemarkMapObject(Point(1.0, 2.0), null, IconStyle()), Point(1.0, 2.0)))
        view.onLog("ready")
        assertEquals(listOf("topMarkerTap {index=1}", "topLog {message=ready}"), host.events)
        assertEquals(mapOf("topMarkerTap" to mapOf("registrationName" to "onMarkerTap"),
                "topLog" to mapOf("registrationName" to "onLog")), host.manager.exportedCustomDirectEventTypeConstants)
    }
}
