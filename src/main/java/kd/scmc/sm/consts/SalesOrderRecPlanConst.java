/*
 * Lists the order id, the receipt plan row ids and their received amounts as a fixed-size list of
 * property paths.
 */
package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 销售订单收款计划常量
 */
public class SalesOrderRecPlanConst {

    /**
     * The order id and the received (joined) amounts of its receipt plan rows.
     */
    public static List<String> getJoinAmountFields() {
        return Arrays.asList("id", "recplanentry.id", "recplanentry.r_recamount");
    }
}
