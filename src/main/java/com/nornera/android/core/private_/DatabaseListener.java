/*
 * Callbacks that schema creation and version changes are delegated to, receiving the old and the
 * new version numbers.
 */
package com.nornera.android.core.private_;

/**
 * Schema hooks forwarded by DatabaseHelper.
 */
public interface DatabaseListener {

    void onCreate(DatabaseHelper database);

    void onUpgrade(DatabaseHelper database, int oldVersion, int newVersion);

    void onDowngrade(DatabaseHelper database, int oldVersion, int newVersion);
}
