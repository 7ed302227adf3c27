/*
 * Relays activity-recognition results, received as background work, to listeners in the same app
 * through a local broadcast; onHandleWork extracts the result and handle repackages it.
 */
package com.yandex.runtime.sensors.internal;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;

public class ActivityService extends JobIntentService {

    /**
     * Prefixing with the canonical class name keeps the action and extra keys unique; receivers
     * must use these exact constants.
     */
    public static final String BROADCAST_ACTION = ActivityService.class.getCanonicalName() + ".BROADCAST_ACTION";
    public static final String ACTIVITY_EXTRA = ActivityService.class.getCanonicalName() + ".ACTIVITY_EXTRA";

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Intents without a recognition result are dropped and send nothing.
        if (ActivityRecognitionResult.hasResult(intent)) {
            final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            handle(result);
        }
    }

    private void handle(@NonNull final ActivityRecognitionResult result) {
        final Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(ACTIVITY_EXTRA, result);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
