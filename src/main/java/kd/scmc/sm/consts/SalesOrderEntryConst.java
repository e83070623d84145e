/*
 * Lists the order row id and its executed base quantities as billentry property paths in a
 * fixed-size list, so each quantity can be matched back to its row by id.
 */
package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 销售订单物料明细常量
 */
public class SalesOrderEntryConst {

    /**
     * Executed (joined) base quantities of the order rows, read by the change activation checks.
     */
    public static List<String> getJoinQtyFields() {
        return Arrays.asList("billentry.id", "billentry.associatedbaseqty", "billentry.basepurjoinqty",
                "billentry.transapplybaseqty", "billentry.cfmjoinbaseqty", "billentry.associatedprobaseqty");
    }
}
