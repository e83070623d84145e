// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's streamed query result: the rows of a finished query.
 */
public class DataSet {
    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    /**
     * Does nothing in this stub; the platform's DataSet frees its query resources on close.
     */
    public void close() {
    }
}
