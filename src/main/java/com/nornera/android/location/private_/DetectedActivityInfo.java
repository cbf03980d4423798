/*
 * Immutable value pairing a local activity code with a confidence, as produced by
 * ActivityResultParser. equals and hashCode use both fields, and toString renders the code through
 * typeName.
 */
package com.nornera.android.location.private_;

public class DetectedActivityInfo
{

    /**
     * Code from ActivityResultParser.mapActivityType, where 4 stands for unknown.
     */
    private int activityType;
    private int confidence;

    public DetectedActivityInfo(int activityType, int confidence)
    {
        this.activityType = activityType;
        this.confidence = confidence;
    }

    public int getActivityType()
    {
        return activityType;
    }

    public int getConfidence()
    {
        return confidence;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        DetectedActivityInfo that = (DetectedActivityInfo) o;

        // Two instances are equal only when both the code and the confidence match, which keeps
        // equals consistent with hashCode.
        if (activityType != that.activityType)
        {
            return false;
        }
        return confidence == that.confidence;
    }

    @Override
    public int hashCode()
    {
        // Example: type 7 with confidence 80 hashes to 31 * 7 + 80 = 297.
        int result = activityType;
        result = 31 * result + confidence;
        return result;
    }

    @Override
    public String toString()
    {
        return "DetectedActivity{" +
                "activityType=" + typeName() +
                ", confidence=" + confidence +
                '}';
    }

    private String typeName()
    {
        String result;
        // Any code without a case, including 4, prints as "unknown".
        switch (activityType)
        {
            case 0:
                result = "in_vehicle";
                break;
            case 1:
                result = "on_bicycle";
                break;
            case 2:
                result = "on_foot";
                break;
            case 3:
                result = "still";
                break;
            case 5:
                result = "tilting";
                break;
            case 7:
                result = "walking";
                break;
            case 8:
                result = "running";
                break;
            default:
                result = "unknown";
        }
        return result;
    }
}
