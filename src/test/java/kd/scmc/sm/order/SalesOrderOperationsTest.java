/*
 * Tests the sales-order operations save, submit, unsubmit and unaudit through JSON data, and calls
 * ProfitCenterValidator.checkProfit directly. Some tests load the bills with
 * BusinessDataServiceHelper and change them in memory before running save with
 * OperationServiceHelper, so the operation sees rows that the JSON data lacks. rows turns entry
 * values into one compact string and is shared with TaxFillBackTest in the same package.
 * Validation results are compared either as ordered message lists or, in submitRules, as title and
 * message prefixes in any order.
 */
package kd.scmc.sm.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.sm.OperationTestSupport;
import kd.scmc.sm.validator.order.ProfitCenterValidator;

class SalesOrderOperationsTest extends OperationTestSupport {

    /** The fields of each row, "," between fields and ";" between rows (numbers plain, references by id). */
    static String rows(List<DynamicObject> rows, String... fields) {
        StringJoiner all = new StringJoiner(";");
        for (DynamicObject row : rows) {
            StringJoiner one = new StringJoiner(",");
            for (String f : fields) {
                Object v = row.get(f);
                // stripTrailingZeros alone would print 100.00 as 1E+2, so toPlainString is added
                // to give "100"; a value of 260.00 prints as "260".
                one.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                        : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v));
            }
            all.add(one.toString());
        }
        return all.toString();
    }

    private static DynamicObjectCollection entry(long id, String key) {
        // Reads an entry of a stored sales order freshly, so the assertions see what the operation
        // saved.
        return stored("sm_salorder", id).getDynamicObjectCollection(key);
    }

    /** sm_salorder.save: kit pid repair only with iskitsale on (parent its own id, new row a new id, children follow); kit/receipt-dimension and change-status checks. */
    @Test
    void saveRepairsKitLinks() throws Exception {
        load("order-save.json");
        // With application parameter record 91 removed, save still reports the change-status
        // message, but the kit pids keep their loaded values 9, 9 and 7.
        MemoryStore.remove("bos_appparameter", 91L);
        assertEquals(List.of("单据正在变更中，不允许保存。"), messages(run("sm_salorder", "save")));
        assertEquals("9;9;7", rows(entry(1, "billentry"), "kitpid"));

        // Loading again before the second save, so record 91 is present once more.
        load("order-save.json");
        DynamicObject[] bills = BusinessDataServiceHelper.load("sm_salorder", "", null);
        for (String type : new String[] {"B", "C"}) {
            // bills[0] is order 1, whose entries are read below; a B row and a C row are added,
            // both pointing at kit pid 5.
            DynamicObject row = bills[0].getDynamicObjectCollection("billentry").addNew();
            row.set("producttype", type);
            row.set("kitpid", 5L);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "sm_salorder", bills, OperateOption.create());
        // The kit and receipt-dimension message comes before the change-status message.
        assertEquals(List.of("套件销售暂不支持按收款维度管理收款计划。", "单据正在变更中，不允许保存。"), messages(result));
        DynamicObjectCollection k1 = entry(1, "billentry");
        long newId = k1.get(3).getLong("id");
        // The new B row must receive a generated id of at least 10^12.
        assertTrue(newId >= 1_000_000_000_000L);
        // After repair, the first two rows point at 11, the third keeps 7, and both new rows point
        // at the new B row's id in place of the 5 they were given.
        assertEquals("11;11;7;" + newId + ";" + newId, rows(k1, "kitpid"));
    }

    /** sm_salorder.submit: status, receipt plan settle org / unretained amount, kit pids and kit qty, customer defaults, warehouse check. */
    @Test
    void submitOrder() throws Exception {
        load("order-submit.json");
        // The warehouse messages name the rows in order: row 1 has a warehouse not assigned to the
        // delivery org, and row 2 has a warehouse but no delivery org.
        assertEquals(List.of("物料明细第1行，仓库“WH09”未分配给发货组织“S01”使用。", "物料明细第2行，如需录入仓库时，请先录入发货组织。"),
                messages(run("sm_salorder", "submit")));
        DynamicObject s1 = stored("sm_salorder", 1L);
        // Submit fills the customer defaults and leaves bill 1 at status B with customer 500 in
        // all three customer fields.
        assertEquals("B,500,2,Road 1,500,500,A,1", rows(List.of(s1), "billstatus", "reccustomer", "reclinkman",
                "receiveaddress", "settlecustomer", "payingcustomer", "exchangetype", "lastupdateuser"));
        // The two receipt-plan rows get unretained amounts of 260 and 100, and both get settle org
        // 100.
        assertEquals("260,100;100,100", rows(entry(1, "recplanentry"), "r_unremainamount", "r_recsettleorg"));
        assertEquals("11,2;11,2", rows(entry(1, "billentry"), "kitpid", "kitqty"));
        // Bill 2's status stays unset after the run.
        assertNull(stored("sm_salorder", 2L).get("billstatus"));
    }

    /** sm_salorder.submit rules: receipt-plan sum (cancelled rows out), control step, direct shipment / purchase org (the sales org only with the purchase view), biztype 405, tax amount. */
    @Test
    void submitRules() throws Exception {
        load("order-submit-rules.json");
        List<String> found = new ArrayList<>();
        // Every error is collected as title and message, so the same text from different bills is
        // kept apart by the title.
        for (ValidateResult vr : run("sm_salorder", "submit").getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                found.add(info.getTitle() + ":" + info.getMessage());
            }
        }
        String[] expected = {"R1:收款计划的“收款金额”合计不能大于", "R1:收款计划行的“控制环节”重复",
            "R3:物料明细第1行，供应商直运为“是”时，对应行类型", "R3:物料明细第1行，供应商直运为“是”时，“采购组织”不能为空",
            "R3:物料明细第1行，供应商直运为“是”时，货主类型必须", "R3:物料明细第2行，供应商直运为“是”时，“采购组织”应为",
            "R3:物料明细第4行，供应商直运为“是”时，“采购组织”应为", "R3:物料明细第5行，采购组织为空", "R4:物料明细第1行“物料”需为可委外", "R4:物料明细第1行“货主类型”需为核算组织",
            "R4:物料明细第1行，“业务类型”为受托生产", "R5:税额应大于等于0", "R5:税额应大于等于0"};
        for (String e : expected) {
            // Each expected prefix removes exactly one match, so the expected R5 line listed twice
            // needs two errors. A missing match falls back to "", which no "title:" entry equals,
            // so the check fails and names the prefix.
            assertTrue(found.remove(found.stream().filter(f -> f.startsWith(e)).findFirst().orElse("")), e);
        }
        // Nothing may be left over, so any error beyond the expected ones fails the test.
        assertEquals(List.of(), found);
        // Bill 2 still reaches status B, although other bills in the same run fail validation.
        assertEquals("B", stored("sm_salorder", 2L).getString("billstatus"));
    }

    /** sm_salorder.unsubmit and unaudit: back to status A. */
    @Test
    void unsubmitAndUnaudit() throws Exception {
        load("order-unsubmit.json");
        // Bills are chosen by number, so each operation touches only its own bill.
        assertTrue(run("sm_salorder", "unsubmit", "U1").isSuccess());
        assertTrue(run("sm_salorder", "unaudit", "U2").isSuccess());
        assertEquals("A,A", stored("sm_salorder", 1L).getString("billstatus") + "," + stored("sm_salorder", 2L).getString("billstatus"));
    }

    /** ProfitCenterValidator.checkProfit: both missing vs one missing, supplier-owned rows, org not enabled skipped. */
    @Test
    void checkProfit() throws Exception {
        load("order-profit.json");
        DynamicObject[] bills = BusinessDataServiceHelper.load("sm_salorder", "", null);
        // checkProfit throws instead of returning a result, so the test needs assertThrows.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ProfitCenterValidator.checkProfit(bills, EntityMetadataCache.getDataEntityType("sm_salorder")));
        // Each problem is one line prefixed with the bill number P1 and ended by \r\n, including
        // the last. Only the configuration line and rows 3 and 4 appear, so the other rows must
        // pass or be skipped.
        assertEquals("P1：启用利润中心，利润中心、对方利润中心字段为必录，请检查配置。\r\nP1：第3行物料启用利润中心，对方利润中心不允许为空。\r\n"
                + "P1：第4行物料启用利润中心，利润中心不允许为空。\r\n", e.getMessage());
    }
}
