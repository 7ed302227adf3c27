/*
 * Checks under Robolectric that ActivityService relays each activity recognition result it is
 * handed as exactly one local broadcast, and sends nothing for work that carries no result.
 */
package com.yandex.runtime.sensors.internal

import android.content.*
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityServiceTest {
    @Test
    fun relaysEachResultAsOneLocalBroadcast() {
        val service = Robolectric.setupService(ActivityService::class.java)
        val received = mutableListOf<Any?>()
        LocalBroadcastManager.getInstance(service).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Collects each broadcast's parcelable extra; a broadcast without one would add
                // null and fail the comparison.
                received += intent.getParcelableExtra(ActivityService.ACTIVITY_EXTRA)
            }
        }, IntentFilter(ActivityService.BROADCAST_ACTION))
        val results = listOf(DetectedActivity.WALKING, DetectedActivity.STILL)
                .map { ActivityRecognitionResult(DetectedActivity(it, 80), 1000, 1000) }

        // As the job scheduler hands the service its work; the work in between carries no result.
        for (result in listOf(results[0], null, results[1])) {
            service.onHandleWork(Intent().apply { result?.let { putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", it) } })
        }
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receiver before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle()

        // Passes only with both results in their order and no entry from the result-less intent.
        assertEquals(results, received)
    }
}
