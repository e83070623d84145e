/*
 * Handles kit lines on sales bills, where a kit parent row and its child rows are linked through
 * kitpid. isKitSale reads the switch. setKitQtyDefValue fills empty kit quantities in two passes,
 * so every parent is defaulted before its children copy from it. resetSeq4KitSale regroups the
 * rows so that each parent is directly followed by its children, then renumbers seq.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件销售
 */
public class KitSalesHelper {

    /**
     * Whether kit sales is enabled (parameter "iskitsale"); off when not set.
     */
    public static boolean isKitSale() {
        // String.valueOf turns a missing parameter into "null", and any value other than the text
        // true counts as off.
        return "true".equals(String.valueOf(BillParameterHelper.getSalesOrderParameter("iskitsale")));
    }

    /**
     * Kit quantity (number of kits) defaults: an empty one on a kit parent takes the row's qty, on
     * a kit child its parent's kit quantity. A child's parent is the parent row whose kitpid
     * (the parent's own id) equals the child's kitpid; 0 links nothing.
     */
    public static void setKitQtyDefValue(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            Map<Long, DynamicObject> parents = new HashMap<>(8);
            // The first pass handles parents only, so children in the second pass see defaulted
            // parent quantities even when they come before their parent.
            for (DynamicObject entry : entrys) {
                if (ProductTypeEnum.KITPARENT.getValue().equals(entry.getString("producttype"))) {
                    if (entry.getBigDecimal("kitqty").signum() == 0) {
                        entry.set("kitqty", entry.getBigDecimal("qty"));
                    }
                    // A parent without kitpid still gets its default but cannot be found by any
                    // child.
                    if (entry.getLong("kitpid") != 0L) {
                        parents.put(entry.getLong("kitpid"), entry);
                    }
                }
            }
            for (DynamicObject entry : entrys) {
                if (ProductTypeEnum.KITCHILD.getValue().equals(entry.getString("producttype"))) {
                    DynamicObject parent = parents.get(entry.getLong("kitpid"));
                    // A child with no matching parent, or with its own kit quantity, is left as
                    // is; a parent with qty 4 and empty kitqty gets 4, and so do its empty
                    // children.
                    if (parent != null && entry.getBigDecimal("kitqty").signum() == 0) {
                        entry.set("kitqty", parent.getBigDecimal("kitqty"));
                    }
                }
            }
        }
    }

    /**
     * Puts each kit parent's children right after it, in their own order, and renumbers "seq"
     * from 1. Children whose parent is not on the bill keep their place.
     */
    public static void resetSeq4KitSale(DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Map<Long, List<DynamicObject>> children = new HashMap<>(8);
        for (DynamicObject entry : entrys) {
            // Only parents with a kitpid start a group, so children are moved only when such a
            // parent is on the bill.
            if (ProductTypeEnum.KITPARENT.getValue().equals(entry.getString("producttype")) && entry.getLong("kitpid") != 0L) {
                children.put(entry.getLong("kitpid"), new ArrayList<>());
            }
        }
        for (DynamicObject entry : entrys) {
            if (ProductTypeEnum.KITCHILD.getValue().equals(entry.getString("producttype"))
                    && children.containsKey(entry.getLong("kitpid"))) {
                children.get(entry.getLong("kitpid")).add(entry);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(entrys.size());
        // For example, rows P1, S, C1 (a child of P1) become P1, C1, S, numbered 1, 2, 3.
        for (DynamicObject entry : entrys) {
            String productType = entry.getString("producttype");
            if (ProductTypeEnum.KITCHILD.getValue().equals(productType) && children.containsKey(entry.getLong("kitpid"))) {
                continue;
            }
            ordered.add(entry);
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                // The key stays, so the children are still skipped; a second parent with the same
                // kitpid gets none.
                List<DynamicObject> kids = children.replace(entry.getLong("kitpid"), new ArrayList<>());
                if (kids != null) {
                    ordered.addAll(kids);
                }
            }
        }
        // The new order goes back into the bill's own collection before renumbering, so seq
        // follows the regrouped order.
        entrys.clear();
        entrys.addAll(ordered);
        for (int i = 0; i < entrys.size(); i++) {
            entrys.get(i).set("seq", i + 1);
        }
    }
}
