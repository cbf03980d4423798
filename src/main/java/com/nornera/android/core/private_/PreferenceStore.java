/*
 * Wraps a SharedPreferences file in a small editor. Reads go straight to the file, while putLong()
 * and remove() collect changes in one lazily created Editor that commit() writes.
 */
package com.nornera.android.core.private_;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences files of the library's context.
 */
public class PreferenceStore {

    private final Context context;

    private PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Not cached: the context already keeps each preferences file.
     */
    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    public PreferenceEditor getPreferences(String name) {
        return new PreferenceEditor(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Reads from the file and gathers changes until commit().
     */
    public static class PreferenceEditor {
        private final SharedPreferences preferences;
        /**
         * Created on the first change and then kept for this object's life; null means no change
         * was ever made through this object.
         */
        private SharedPreferences.Editor editor;

        PreferenceEditor(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public long getLong(String key, long defaultValue) {
            return preferences.getLong(key, defaultValue);
        }

        public PreferenceEditor putLong(String key, long value) {
            edit().putLong(key, value);
            return this;
        }

        public PreferenceEditor remove(String key) {
            edit().remove(key);
            return this;
        }

        public boolean commit() {
            // With no change pending it returns true without writing; otherwise the synchronous
            // Editor.commit() writes on the calling thread and returns false if the write fails.
            return editor == null || editor.commit();
        }

        private SharedPreferences.Editor edit() {
            if (editor == null) {
                editor = preferences.edit();
            }
            return editor;
        }
    }
}
