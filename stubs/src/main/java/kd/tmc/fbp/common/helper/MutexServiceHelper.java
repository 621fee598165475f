// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * In-memory mutex: a lock is held from request until release.
 */
public class MutexServiceHelper {

    private static final Set<String> HELD = new HashSet<>();

    /** False while another holder has the lock. */
    public static synchronized boolean request(String lockId, String entity, String key) {
        return HELD.add(lockId + "/" + entity + "/" + key);
    }

    public static synchronized void release(String lockId, String entity, String key) {
        HELD.remove(lockId + "/" + entity + "/" + key);
    }
}
