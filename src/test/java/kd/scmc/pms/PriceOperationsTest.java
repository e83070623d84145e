/*
 * JUnit tests that drive the sales price list and price adjustment operations through the shared
 * runner, checking both stored results and the ordered validation messages. Each test loads its
 * own JSON data set into the cleared store, runs submit or active on chosen bill numbers, then
 * reads the bills back by id. Message lists are compared whole, so the number, text and order of
 * errors all matter.
 */
package kd.scmc.pms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.scmc.sm.OperationTestSupport;

class PriceOperationsTest extends OperationTestSupport {

    /**
     * Renders a decimal field with toPlainString so expectations can be written as plain strings.
     * Scale is kept, so 90 and 90.00 would differ.
     */
    private static String num(DynamicObject row, String field) {
        return row.getBigDecimal(field).toPlainString();
    }

    /** sm_salepricelist.submit: expiry date to the end of its day, open last stair row filled. */
    @Test
    void submitPriceList() throws Exception {
        load("price-list.json");
        assertTrue(run("sm_salepricelist", "submit", "PL1").isSuccess());
        DynamicObject list = stored("sm_salepricelist", 1L);
        assertEquals("B", list.getString("billstatus"));
        // Checked through a formatter so that the time part shows the expiry was moved to the last
        // second of its day.
        assertEquals("2026-12-31 23:59:59", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(list.getDate("expirydate")));
        DynamicObjectCollection stairs = list.getDynamicObjectCollection("priceentryentity").get(0).getDynamicObjectCollection("salstairprice");
        // The first stair row keeps its entered end, while the second, open-ended row receives the
        // fill value written by submit.
        assertEquals("10", num(stairs.get(0), "stairqtyend"));
        assertEquals("9999999999999", num(stairs.get(1), "stairqtyend"));
    }

    /** SalesPriceSubmitValidator: required fields, limits, dates, stair rows and customer rows. */
    @Test
    void priceListChecks() throws Exception {
        load("price-list.json");
        OperationResult result = run("sm_salepricelist", "submit", "PL2");
        // One bill with many faults yields every error in a single run, and its status is then
        // checked to still be A.
        assertFalse(result.isSuccess());
        assertEquals(List.of("请填写“价格明细单据体”第1行“物料编码”。", "请填写“价格明细单据体”第1行“计量单位”。",
                "请填写“价格明细单据体”第1行“含税单价”。", "请确保第1行价格明细的最高限价大于等于最低限价。",
                "价格明细第1行含税单价应大于或等于最低限价。", "价格明细第1行价格生效日期应小于等于价格失效日期。",
                "价格明细第1行阶梯价第1行的“数量从”应小于“数量至”。", "请填写价格明细第1行阶梯价第1行的“阶梯价”。",
                "请填写“客户明细单据体”第1行的“客户编码”。"), messages(result));
        assertEquals("A", stored("sm_salepricelist", 2L).getString("billstatus"));
    }

    /** A stair-priced row without stair rows stops its own list only; the other list is submitted. */
    @Test
    void stairRowsRequired() throws Exception {
        load("price-list.json");
        assertEquals(List.of("请填写价格明细第1行的“阶梯价”。"), messages(run("sm_salepricelist", "submit", "PL1", "PL3")));
        // Both statuses are joined into one string, so a single assertion shows PL1 submitted
        // while PL3 stayed at A.
        assertEquals("B/A", stored("sm_salepricelist", 1L).getString("billstatus") + "/"
                + stored("sm_salepricelist", 3L).getString("billstatus"));
    }

    /** sm_salepriceadjust.submit: the bound validator passes a good bill and stops missing material, unit, price. */
    @Test
    void submitAdjustment() throws Exception {
        load("price-adjust.json");
        // AD1 and AD3 are submitted in one call; all the expected messages belong to AD3, since
        // AD1 reaches B.
        OperationResult result = run("sm_salepriceadjust", "submit", "AD1", "AD3");
        assertEquals(List.of("请填写“调整明细单据体”第1行“物料编码”。", "请填写“调整明细单据体”第1行“计量单位”。",
                "请填写“调整明细单据体”第1行“单价”。"), messages(result));
        assertEquals("B", stored("sm_salepriceadjust", 1L).getString("billstatus"));
        assertEquals("A", stored("sm_salepriceadjust", 3L).getString("billstatus"));
    }

    /** SalesPriceAdjustSubmitValidator: material group, price limits, dates, customer group. */
    @Test
    void adjustmentChecks() throws Exception {
        load("price-adjust.json");
        assertEquals(List.of("调整明细第1行含税单价应大于或等于最低限价。", "请填写“调整明细单据体”第2行“物料分类编码”。",
                "请确保第2行调整明细的最高限价大于等于最低限价。", "调整明细第2行含税单价应小于等于最高限价。",
                "调整明细第2行价格生效日期应小于等于价格失效日期。", "请填写“客户明细单据体”第1行“客户分类编码”。"),
                messages(run("sm_salepriceadjust", "submit", "AD2")));
    }

    /** sm_salepriceadjust.active: rows written back (matched, new, customer); unit qty 1 only for material lists. */
    @Test
    void activeAdjustment() throws Exception {
        load("price-active.json");
        // Called with no bill numbers, so every stored adjustment bill is activated.
        assertTrue(run("sm_salepriceadjust", "active").isSuccess());
        DynamicObject list = stored("sm_salepricelist", 1L);
        DynamicObjectCollection rows = list.getDynamicObjectCollection("priceentryentity");
        // After activation there are two rows: the matched row, updated in place, and one appended
        // row.
        assertEquals(2, rows.size());
        // The matched row takes the adjusted price and tax-included price, a unit price quantity
        // of 1 and the adjusting bill's number.
        assertEquals("90 101.7 1 AD1", num(rows.get(0), "price") + " " + num(rows.get(0), "priceandtax") + " "
                + num(rows.get(0), "unitpriceqty") + " " + rows.get(0).getString("adjustbillno"));
        // The new row for material 52 is placed second (seq 2), with price 50 and unit price
        // quantity 1.
        assertEquals("52 50 1 2", rows.get(1).getLong("material") + " " + num(rows.get(1), "price") + " "
                + num(rows.get(1), "unitpriceqty") + " " + rows.get(1).getInt("seq"));
        DynamicObjectCollection customers = list.getDynamicObjectCollection("customerentryentity");
        // After activation, customers 71 and 72 appear in the customer entry in that order.
        assertEquals("71 72", customers.get(0).getLong("customer") + " " + customers.get(1).getLong("customer"));
        DynamicObject groupRow = stored("sm_salepricelist", 2L).getDynamicObjectCollection("priceentryentity").get(0);
        // List 2's row keeps a unit price quantity of 4, which shows the 1 is written only for
        // material lists.
        assertEquals("12 4", num(groupRow, "price") + " " + num(groupRow, "unitpriceqty"));
    }
}
