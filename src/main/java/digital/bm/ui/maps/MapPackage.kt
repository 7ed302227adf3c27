/*
 * Gives React Native one map view manager, made anew on each call, and no native modules, so the
 * map is driven only through view props and events.
 */
package digital.bm.ui.maps

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Listed in the app's getPackages(): gives React Native the map's view manager. */
class MapPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext) = emptyList<NativeModule>()

    override fun createViewManagers(context: ReactApplicationContext) = listOf<ViewManager<*, *>>(MapViewManager())
}
