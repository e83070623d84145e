/*
 * Tests the change-order operations end to end: save, submit, validate and bizvalid on
 * sm_xssalorder, and active on sm_xsalorder. Each test loads its JSON data, runs the operation,
 * then compares the reported messages as an ordered list and reads the stored records back.
 * ChangeOrderRulesTest shares the QTY and AMOUNT lists and the qty and rows helpers. There it
 * checks that a skip flag removes exactly one of the two groups. Because List.equals is
 * order-sensitive, both the order and the number of messages the operation reports are part of
 * every expectation.
 */
package kd.scmc.sm.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.sm.OperationTestSupport;

/** One test per change-order operation, run through its bindings. */
public class ChangeOrderOperationsTest extends OperationTestSupport {

    /**
     * Quantity-check messages of validate, in the order they are reported; ChangeOrderRulesTest
     * expects exactly this list when the amount checks are skipped.
     */
    static final List<String> QTY = List.of("物料明细第1行变更后的“发货上限数量”必须大于等于订单的“关联数量”。",
            "物料明细第1行变更后的“数量”必须大于等于订单的“关联确认数量”。",
            "物料明细第“2”行的“关联数量”、“关联应收数量”、“关联确认数量”、“关联采购数量”、“关联生产数量”、“已调拨申请数量”、“已退库数量”中存在大于0的数量，不能删除。",
            "物料明细第2行的发货计划第1行的“实际发货数量”大于0，不能删除。");
    /**
     * Amount-check messages of validate; in a full run they follow every QTY message, and they are
     * all that is left when the quantity checks are skipped.
     */
    static final List<String> AMOUNT = List.of("收款计划第2行的“关联收款金额”大于0，不能删除。", "第3行分录的价税合计小于关联应收金额，不允许提交。");

    /**
     * The missing-quantity message for a 1-based row number; for example, qty(2) names row 2.
     */
    static String qty(int row) {
        return "请填写“物料明细”第" + row + "行“数量”。";
    }

    /**
     * Joins each row's fields with "/" and the rows with ",". A null field prints as "null"
     * because the joiner appends null that way, so row 2001 with baseqty 4 and rowclosestatus B
     * reads "2001/4/B".
     */
    static String rows(DynamicObjectCollection rows, String... fields) {
        return rows.stream().map(r -> Arrays.stream(fields).map(r::getString).collect(Collectors.joining("/")))
                .collect(Collectors.joining(","));
    }

    /** sm_xssalorder.save: the source order must be audited; the quantity checks wait for submit. */
    @Test
    void save() throws IOException {
        load("change/xs_save.json");
        // The expected list holds only the audit message, so any quantity error reported at save
        // would fail this test.
        assertEquals(List.of("销售订单未审核，无法保存。"), messages(run("sm_xssalorder", "save")));
    }

    /** sm_xssalorder.submit without row cancel: zero quantities and all-cancelled bills are refused; defaults filled. */
    @Test
    void submit() throws IOException {
        load("change/xs_save.json");
        // qty(1) is expected twice, once at the second place and again after the all-cancelled
        // message, so the count and position of repeated row messages matter.
        assertEquals(List.of("销售订单未审核，无法保存。", qty(1), "物料明细不允许全部取消。", qty(1), qty(2), qty(3)),
                messages(run("sm_xssalorder", "submit")));
        DynamicObject xs1 = stored("sm_xssalorder", 1L);
        // The customers are read through dotted paths to their ids: bill 1 ends at status B with
        // exchange type A, and its receiving, settling and paying customers are all 500.
        assertEquals("B/A/500/500/500", String.join("/", xs1.getString("billstatus"), xs1.getString("exchangetype"),
                xs1.getString("reccustomer.id"), xs1.getString("settlecustomer.id"), xs1.getString("payingcustomer.id")));
        // Bill 3 is refused, so it keeps status A; ChangeOrderRulesTest shows it reaching B once
        // row cancel is turned on.
        assertEquals("A", stored("sm_xssalorder", 3L).getString("billstatus"));
    }

    /** sm_xssalorder.validate: executed quantities of changed and cancelled rows, cancelled plan rows, AR amounts. */
    @Test
    void validate() throws IOException {
        load("change/xs_validate.json");
        // Copied into an ArrayList because List.of is immutable and addAll on it would throw.
        List<String> all = new ArrayList<>(QTY);
        all.addAll(AMOUNT);
        assertEquals(all, messages(run("sm_xssalorder", "validate")));
    }

    /** sm_xssalorder.bizvalid: write-back of cancelled rows (of every bill), close status, reserves, billing plans. */
    @Test
    void bizvalid() throws IOException {
        load("change/xs_bizvalid.json");
        assertTrue(run("sm_xssalorder", "bizvalid").isSuccess());
        // Write-back to order 1001 sets row 2001 to baseqty 4 and closed status B, and leaves row
        // 2002 at 5 and A; lockedReserve shows 2001 at 10 and A when the run is not kept.
        assertEquals("2001/4/B,2002/5/A",
                rows(stored("sm_salorder", 1001L).getDynamicObjectCollection("billentry"), "id", "baseqty", "rowclosestatus"));
        // A second source order, 1002, is written back in the same run, so the operation covers
        // every bill and not just the first.
        assertEquals("2003/3", rows(stored("sm_salorder", 1002L).getDynamicObjectCollection("billentry"), "id", "baseqty"));
        assertEquals("true/false", stored("msmod_reserverecord", 1L).getString("released") + "/"
                + stored("msmod_reserverecord", 2L).getString("released"));
        DynamicObject plan = stored("msbd_invoiceplan", 1L);
        // The plan header keeps amount 90 plus tax 10 equal to the 100 total.
        assertEquals("90/10/100", plan.getString("amount") + "/" + plan.getString("taxamount") + "/"
                + plan.getString("amountandtax"));
        // The 100 is split over three rows as 33.33, 33.33 and 33.34, so the last row takes the
        // leftover cent and the rows still sum to 100.
        assertEquals("33.33/77,33.33/77,33.34/77",
                rows(plan.getDynamicObjectCollection("invoiceplanentry"), "invoiceamount", "project.id"));
        // Billing plan 2 no longer exists after the run.
        assertNull(stored("msbd_invoiceplan", 2L));
    }

    /** sm_xsalorder.active: the change order's updated, cancelled and new rows merged into the source order. */
    @Test
    void active() throws IOException {
        load("change/xsal_active.json");
        assertTrue(run("sm_xsalorder", "active").isSuccess());
        DynamicObject so = stored("sm_salorder", 1001L);
        // Activation raises the source order to version 2, sets change status C and records the
        // changer and the comment.
        assertEquals("2/C/7/new", String.join("/", so.getString("version"), so.getString("changestatus"),
                so.getString("changer.id"), so.getString("comment")));
        DynamicObjectCollection entries = so.getDynamicObjectCollection("billentry");
        // Only two rows remain, numbered 1 and 2. The kept row 2001 has no change type, while the
        // added row 6003 carries change type B and has no price or kit parent.
        assertEquals("2001/1/12/11/null/A/99,6003/2/3/null/B/A/null",
                rows(entries, "id", "seq", "qty", "price", "entrychangetype", "rowclosestatus", "kitpid"));
        // Delivery plan rows follow the same rule: kept row 4001 has a null change type, and added
        // row 7003 has type B.
        assertEquals("4001/1/8/null,7003/2/4/B",
                rows(entries.get(0).getDynamicObjectCollection("orderdeliverentry"), "id", "seq", "d_planqty", "delentrychangetype"));
        // Receipt plan rates of 60 and 40 add up to 100, with amounts of 600 and 400 on a 1000
        // total; only the added row 8003 is marked B.
        assertEquals("3001/1/60/600/null,8003/2/40/400/B", rows(so.getDynamicObjectCollection("recplanentry"),
                "id", "seq", "r_recadvancerate", "r_recadvanceamount", "recentrychangetype"));
    }
}
