// Stand-in for the platform (kd.bos), written from its callers: bill numbers by code rule (a running number per entity).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicInteger> NUMBERS = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        int n = NUMBERS.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%04d", entity.toUpperCase(), n);
    }
}
