/*
 * Keeps one process-wide map from string keys to on/off flags, so separate callers can record and
 * query whether something is running. Every getInstance call resets its key to the given default.
 * A key therefore reflects setChangeState only until the next getInstance for that same key.
 */
package uk.co.wellelor.aftersalesv2.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStateTracker {

    private static ActivityStateTracker instance = null;
    private final Map<String, AtomicBoolean> mMap;

    private ActivityStateTracker() {
        mMap = new HashMap<>();
    }

    public static ActivityStateTracker getInstance(String key, boolean defaultValue) {
        if (instance == null) {
            instance = new ActivityStateTracker();
        }
        instance.setDefaultValue(key, defaultValue);
        return instance;
    }

    private void setDefaultValue(String key, boolean value) {
        mMap.put(key, new AtomicBoolean(value));
    }

    /**
     * An unknown key reads as false rather than throwing.
     */
    public boolean isRunning(String key) {
        AtomicBoolean atomicBoolean = mMap.get(key);
        return mMap.get(key) != null && atomicBoolean.get();
    }

    /**
     * An unknown key is created with the given value instead of being ignored.
     */
    public void setChangeState(String key, boolean value) {
        AtomicBoolean atomicBoolean = mMap.get(key);
        if (atomicBoolean == null) {
            setDefaultValue(key, value);
            return;
        }
        atomicBoolean.set(value);
        mMap.put(key, atomicBoolean);
    }
}
