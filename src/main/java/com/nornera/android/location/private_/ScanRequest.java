package com.nornera.android.location.private_;

/**
 * A requester's token for one Wi-Fi scan; the answer is published to it.
 */
public class ScanRequest
{
}
