package com.nornera.android.location.private_;

/**
 * A requester's token for the user's current activity; the answer is published to it.
 */
public class ActivityRequest
{
}
