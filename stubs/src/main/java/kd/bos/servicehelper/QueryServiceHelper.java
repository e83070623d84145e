// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's flat query on the in-memory store. "a.b as x" names a column x; a
 * reference reads as its id; when a selected or filtered field lies in an entry, there is one row per
 * entry row.
 */
public class QueryServiceHelper {
    private static final DynamicObjectType ROW_TYPE = new DynamicObjectType("queryrow");

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection(ROW_TYPE);
        for (DynamicObject record : MemoryStore.records(entityName)) {
            String entryKey = entryKey(record, fields, filters);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryKey == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(record.getDynamicObjectCollection(entryKey));
            }
            for (DynamicObject entryRow : entryRows) {
                boolean match = true;
                for (QFilter f : filters == null ? new QFilter[0] : filters) {
                    match = match && (f == null || f.test(record, entryKey, entryRow));
                }
                if (match) {
                    rows.add(flatRow(record, entryKey, entryRow, fields));
                }
            }
        }
        return rows;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !query(entityName, "id", filters).isEmpty();
    }

    /**
     * algoKey and orderBys are ignored in this stub, so rows keep the store's order, unlike the
     * platform, which sorts the rows by orderBys.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }

    private static DynamicObject flatRow(DynamicObject record, String entryKey, DynamicObject entryRow,
            String[] fields) {
        DynamicObject flat = new DynamicObject(ROW_TYPE);
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+(?i:as)\\s+");
            String path = parts[0].trim();
            List<Object> found = new ArrayList<>();
            if (entryKey != null && path.startsWith(entryKey + ".")) {
                QFilter.collect(entryRow, path.substring(entryKey.length() + 1).split("\\."), 0, found);
            } else {
                QFilter.collect(record, path.split("\\."), 0, found);
            }
            flat.set(parts.length > 1 ? parts[1].trim() : path, found.isEmpty() ? null : found.get(0));
        }
        return flat;
    }

    /** The first entry of the record that a selected or filtered path goes through. */
    private static String entryKey(DynamicObject record, String[] fields, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (String field : fields) {
            paths.add(field.trim());
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.add(f.getProperty());
            }
        }
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot > 0 && record.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                return path.substring(0, dot);
            }
        }
        return null;
    }
}
