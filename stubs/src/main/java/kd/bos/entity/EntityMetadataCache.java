// Stand-in for the platform (kd.bos), written from its callers: loads and caches entity schemas
// from metadata/<entity>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** An entry's own entity (e.g. "x_e", the entry of "x") is found through its parent's file. */
    @SuppressWarnings("unchecked")
    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type != null) {
            return type;
        }
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
            if (in == null) {
                if (entity.endsWith("_e")) {
                    getDataEntityType(entity.substring(0, entity.length() - 2));
                    if (TYPES.containsKey(entity)) {
                        return TYPES.get(entity);
                    }
                }
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            type = new MainEntityType(entity, new ObjectMapper().readValue(in, LinkedHashMap.class), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        TYPES.put(entity, type);
        return type;
    }
}
