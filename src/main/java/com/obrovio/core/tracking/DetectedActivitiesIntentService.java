/*
 * Receives activity-recognition results from Google Play services and rebroadcasts the list of
 * probable activities inside the app through LocalBroadcastManager under ACTION_DETECT_ACTIVITIES.
 */
package com.obrovio.core.tracking;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class DetectedActivitiesIntentService extends IntentService {
    static final String TAG = "DetectedActivitiesIntentService";
    public static final String ACTION_DETECT_ACTIVITIES = "com.obrovio.action.DETECT_ACTIVITIES";
    public static final String EXTRA_ACTIVITIES = "activities";

    public DetectedActivitiesIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads the result that the activity recognition client placed in the incoming intent.
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        // The cast lets the list be attached as the EXTRA_ACTIVITIES extra of the outgoing intent.
        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        Intent localIntent = new Intent(DetectedActivitiesIntentService.ACTION_DETECT_ACTIVITIES);
        localIntent.putExtra(DetectedActivitiesIntentService.EXTRA_ACTIVITIES, detectedActivities);
        // Only receivers registered with LocalBroadcastManager in this process see this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
