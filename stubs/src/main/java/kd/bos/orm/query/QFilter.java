// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's query filter, evaluated in memory. A property is a dotted path through
 * references and entries; a reference compares by its id; a path through an entry matches when any
 * row matches.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> chain = new ArrayList<>();
    private final List<Boolean> chainIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        chain.add(other);
        chainIsAnd.add(true);
        return this;
    }

    public QFilter or(QFilter other) {
        chain.add(other);
        chainIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public boolean test(DynamicObject record) {
        return test(record, null, null);
    }

    /**
     * Tests a record; when {@code entryKey} is given, paths under that entry are read from {@code row}
     * only (one query row per entry row).
     */
    public boolean test(DynamicObject record, String entryKey, DynamicObject row) {
        boolean result = matches(record, entryKey, row);
        for (int i = 0; i < chain.size(); i++) {
            boolean next = chain.get(i).test(record, entryKey, row);
            result = chainIsAnd.get(i) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(DynamicObject record, String entryKey, DynamicObject row) {
        List<Object> found = new ArrayList<>();
        if (entryKey != null && property.startsWith(entryKey + ".")) {
            collect(row, property.substring(entryKey.length() + 1).split("\\."), 0, found);
        } else {
            collect(record, property.split("\\."), 0, found);
        }
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (compare(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "is null":
                return v == null || "".equals(v);
            case "in":
                for (Object candidate : values(value)) {
                    if (same(v, candidate)) {
                        return true;
                    }
                }
                return false;
            // In this stub every operator other than "is null" and "in", such as ">", "<", "!=" or
            // "like", is tested as plain equality, whereas the platform's QFilter applies the
            // operator itself.
            default:
                return same(v, value);
        }
    }

    /** Values along a path; entries fan out to every row. */
    public static void collect(Object current, String[] path, int index, List<Object> out) {
        if (index == path.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, out);
            }
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, out);
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return Arrays.asList(v);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
