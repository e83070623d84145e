// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's metadata cache: one type object per entity name.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, MainEntityType::new);
    }
}
