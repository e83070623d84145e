/*
 * Renumbers seq on a bill's entries and, if one is named, on one sub-entry of each row, following
 * the rows' current order.
 */
package kd.scmc.sm.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjUtils {

    /**
     * Renumbers "seq" from 1 in each entry of the map's keys, and in the sub-entry its value
     * names under each row ("" for none).
     */
    public static void resetSeq(DynamicObject bill, Map<String, String> entryMap) {
        for (Map.Entry<String, String> entry : entryMap.entrySet()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry.getKey());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                row.set("seq", i + 1);
                // A null or empty value skips sub-entries; each row's sub-rows restart at 1, so
                // two rows of three sub-rows each get 1, 2, 3 twice.
                if (!CommonUtils.isNull(entry.getValue())) {
                    DynamicObjectCollection subRows = row.getDynamicObjectCollection(entry.getValue());
                    for (int j = 0; j < subRows.size(); j++) {
                        subRows.get(j).set("seq", j + 1);
                    }
                }
            }
        }
    }
}
