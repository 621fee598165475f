// Stand-in for the platform (kd.bos), written from its callers: named fixed thread pools of daemon threads.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, k -> new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread t = new Thread(task, name);
            t.setDaemon(true);
            return t;
        })));
    }
}
