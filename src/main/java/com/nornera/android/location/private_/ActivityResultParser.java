/*
 * Turns an activity-recognition broadcast, given as its action and extras bundle, into a
 * DetectedActivityInfo that holds a local activity code and a confidence. parseActivity rebuilds
 * an Intent through extractResult, takes the most probable activity from it and converts its Play
 * services type with mapActivityType. Both the parse and the mapping run only when
 * DeviceUtils.isAvailable passes.
 */
package com.nornera.android.location.private_;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nornera.android.core.util.DeviceUtils;

public class ActivityResultParser
{

    /**
     * Returns null when the device check fails or the bundle carries no recognition result, so
     * callers must handle a null.
     */
    public DetectedActivityInfo parseActivity(Context context, String action, Bundle data)
    {
        DetectedActivityInfo result = null;
        if (DeviceUtils.isAvailable(context))
        {
            ActivityRecognitionResult recognitionResult = extractResult(action, data);
            if (recognitionResult != null)
            {
                DetectedActivity detectedActivity = recognitionResult.getMostProbableActivity();
                // For example, a WALKING detection becomes code 7, which DetectedActivityInfo
                // prints as "walking".
                int activityType = mapActivityType(context, detectedActivity.getType());
                result = new DetectedActivityInfo(activityType, detectedActivity.getConfidence());
            }
        }
        return result;
    }

    private int mapActivityType(Context context, int rawActivity)
    {
        // Result activity type will be unknown (4) by default,
        // overwritten before return if a valid raw activity type is found
        int activityType = 4;
        if (DeviceUtils.isAvailable(context))
        {
            // The codes chosen here match the names in DetectedActivityInfo.typeName; any raw type
            // without a case keeps the default.
            switch (rawActivity)
            {
                case DetectedActivity.IN_VEHICLE:
                    activityType = 0;
                    break;
                case DetectedActivity.ON_BICYCLE:
                    activityType = 1;
                    break;
                case DetectedActivity.RUNNING:
                    activityType = 8;
                    break;
                case DetectedActivity.TILTING:
                    activityType = 5;
                    break;
                case DetectedActivity.STILL:
                    activityType = 3;
                    break;
                case DetectedActivity.WALKING:
                    activityType = 7;
                    break;
                case DetectedActivity.ON_FOOT:
                    activityType = 2;
                    break;
            }
        }
        return activityType;
    }

    /**
     * Package-private. Wraps the action and extras in a new Intent because
     * ActivityRecognitionResult.extractResult reads from an Intent, and that call yields null when
     * no result is present.
     */
    ActivityRecognitionResult extractResult(String action, Bundle data)
    {
        Intent intent = new Intent(action);
        intent.putExtras(data);
        return ActivityRecognitionResult.extractResult(intent);
    }
}
