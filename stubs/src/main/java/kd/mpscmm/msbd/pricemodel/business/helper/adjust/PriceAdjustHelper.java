// Stand-in for the price-adjustment helper of the shared supply-chain module: the extension-field
// look-ups and the write-back of adjustment bills into their sales price lists.
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PriceAdjustHelper {

    /** Adjusted value on the adjustment row -> field it sets on the price list row. */
    private static final String[][] ADJ_FIELDS = {{"adjprice", "price"}, {"adjpriceandtax", "priceandtax"},
            {"adjtaxrateid", "taxrateid"}, {"adjpricefloor", "pricefloor"}, {"adjpriceceiling", "priceceiling"},
            {"adjpriceeffectdate", "priceeffectdate"}, {"adjpriceexpirydate", "priceexpirydate"}};

    // The stand-in metadata declares no extension fields, so the three look-ups below find none.

    /**
     * Extension fields of the entity to load for the operation: none declared.
     */
    public static List<String> getOnPreparePropertyFields(String entity) {
        return new ArrayList<>();
    }

    /**
     * Fields kept out of the extension-field grouping: the standard head and entry fields given.
     */
    public static Set<String> getExtWritebackExcludeFields(String[] headFields, String[] cusFields,
            String[] priceFields) {
        Set<String> fields = new HashSet<>(Arrays.asList(headFields));
        fields.addAll(Arrays.asList(cusFields));
        fields.addAll(Arrays.asList(priceFields));
        return fields;
    }

    /**
     * Extension fields shared by the two entities, grouped by their parent: none declared.
     */
    public static Map<String, List<String>> getExtFiledGroupByFieldPropertyParent(String adjEntity,
            String listEntity, Set<String> excludeFields) {
        return new HashMap<>();
    }

    /**
     * Writes the price and customer rows of each adjustment bill ("bills") into its price list
     * (entity "entityid"), copying the "pricefield" / "cusfield" fields. Returns the changed price
     * lists, unsaved.
     */
    public static List<DynamicObject> priceWriteBack(Map<String, Object> map) {
        DynamicObject[] bills = (DynamicObject[]) map.get("bills");
        String entity = (String) map.get("entityid");
        String[] priceFields = (String[]) map.get("pricefield");
        String[] cusFields = (String[]) map.get("cusfield");
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject ref = bill.getDynamicObject("salepricelist");
            if (ref == null) {
                continue;
            }
            // A list adjusted by several bills is loaded once, so every bill's rows land in it.
            DynamicObject list = changed.get(ref.getPkValue());
            if (list == null) {
                list = BusinessDataServiceHelper.loadSingle(ref.getPkValue(), entity);
            }
            if (list == null) {
                continue;
            }
            boolean rowChanged = writeRows(bill, list, "priceentryentity", "srcpriceentryid", priceFields, ADJ_FIELDS);
            rowChanged |= writeRows(bill, list, "customerentryentity", "srccustomerentryid", cusFields, new String[0][]);
            if (rowChanged) {
                changed.put(list.getPkValue(), list);
            }
        }
        return new ArrayList<>(changed.values());
    }

    /**
     * Each adjustment row updates the list row whose id is its source id, or a new row when none
     * matches. True when the bill has rows in this entry.
     */
    private static boolean writeRows(DynamicObject bill, DynamicObject list, String entryKey, String srcKey,
            String[] fields, String[][] adjFields) {
        DynamicObjectCollection listRows = list.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : rows) {
            long srcId = row.getLong(srcKey);
            DynamicObject target = null;
            for (DynamicObject listRow : listRows) {
                if (srcId != 0 && listRow.getLong("id") == srcId) {
                    target = listRow;
                    break;
                }
            }
            if (target == null) {
                target = listRows.addNew();
                target.set("seq", listRows.size());
            }
            // The row's own keys (id, seq, source id) are not copied.
            for (String field : fields) {
                if (!"id".equals(field) && !"seq".equals(field) && !srcKey.equals(field)) {
                    target.set(field, row.get(field));
                }
            }
            for (String[] adj : adjFields) {
                target.set(adj[1], row.get(adj[0]));
            }
            target.set("adjustbillid", bill.getPkValue());
            target.set("adjustbillno", bill.getString("billno"));
        }
        return !rows.isEmpty();
    }
}
