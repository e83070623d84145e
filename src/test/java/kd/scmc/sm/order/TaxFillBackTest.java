/*
 * Runs taxfillback on two orders and checks every recomputed figure. On the multi-rate order the
 * rates are cleared and the amounts, totals and receipt plan are rebuilt, while the single-rate
 * order keeps its rate.
 */
package kd.scmc.sm.order;

import static kd.scmc.sm.order.SalesOrderOperationsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.sm.OperationTestSupport;

class TaxFillBackTest extends OperationTestSupport {

    /** sm_salorder.taxfillback: multi-rate bill (rates cleared on every row, amounts, totals, receipt plan by rate with remainder row), then a single-rate bill keeps its rate and its plan by amount. */
    @Test
    void fillBackTradingTax() throws Exception {
        load("order-taxfillback.json");
        assertTrue(run("sm_salorder", "taxfillback").isSuccess());
        DynamicObject t1 = stored("sm_salorder", 1L);
        // Row amounts: 190 + 15 = 205 and 50 + 4.5 = 54.5; each cur figure is twice the bill
        // figure, for example 380 and 410.
        assertEquals("190,15,205,380,410,null,null;50,4.5,54.5,100,109,null,null", rows(t1.getDynamicObjectCollection("billentry"),
                "amount", "taxamount", "amountandtax", "curamount", "curamountandtax", "taxrate", "taxrateid"));
        // Header totals are the row sums: 190 + 50 = 240, and 205 + 54.5 = 259.5.
        assertEquals("240,19.5,259.5,480,519", rows(List.of(t1), "totalamount", "totaltaxamount", "totalallamount",
                "curtotalamount", "curtotalallamount"));
        // The receipt plan rows add up to the 259.5 total: 85.64 + 173.86.
        assertEquals("85.64,75.64;173.86,173.86", rows(t1.getDynamicObjectCollection("recplanentry"),
                "r_recadvanceamount", "r_unremainamount"));
        DynamicObject t2 = stored("sm_salorder", 2L);
        assertEquals("100,6,106,6,6", rows(t2.getDynamicObjectCollection("billentry"), "amount", "taxamount", "amountandtax",
                "taxrate", "taxrateid"));
        assertEquals("106", rows(List.of(t2), "totalallamount"));
        assertEquals("50,30", rows(t2.getDynamicObjectCollection("recplanentry"), "r_recadvanceamount", "r_unremainamount"));
    }
}
