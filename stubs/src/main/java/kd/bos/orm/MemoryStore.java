// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's database: records by entity name and id, held in memory.
 * {@code records} hands out the stored records themselves, for reading; the loaders copy them, and
 * only {@code put} and {@code remove} change what is stored.
 */
public class MemoryStore {
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    public static synchronized List<DynamicObject> records(String entity) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    public static synchronized void put(DynamicObject record) {
        tables.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(record.getPkValue(), record.copy());
    }

    public static synchronized void remove(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table != null) {
            table.remove(pk);
        }
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    /** A copy of everything stored, to put back with {@link #restore} when a transaction fails. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : tables.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            t.getValue().forEach((k, v) -> rows.put(k, v.copy()));
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }
}
