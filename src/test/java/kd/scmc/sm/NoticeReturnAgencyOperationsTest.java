/*
 * JUnit tests for delivery notice, sales agency and return apply operations, run through the
 * shared support class. Each test loads JSON data and runs an operation on named bills. It then
 * checks either the stored header and row fields, or the exact ordered message list produced by
 * the bound validators, several of which are in this document. Some tests load a second data file
 * to switch a parameter on before running.
 */
package kd.scmc.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class NoticeReturnAgencyOperationsTest extends OperationTestSupport {

    /**
     * Formats a date field to day precision so expectations ignore the time of day.
     */
    private static String day(DynamicObject bill, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate(field));
    }

    /**
     * Joins the customer-related header fields into one string. An empty reference reads as 0 and
     * an empty address as null, as the DN2 expectation shows.
     */
    private static String customers(DynamicObject bill) {
        return bill.getLong("reccustomer") + " " + bill.getLong("reclinkman") + " " + bill.getString("receiveaddress") + " "
                + bill.getLong("settlecustomer") + " " + bill.getLong("payingcustomer") + " " + bill.getString("exchangetype");
    }

    /** sm_delivernotice.submit: BillTplSubmitOp defaults (customers, default linkman/address, rate type), blocked customer. */
    @Test
    void submitDeliverNotice() throws Exception {
        load("notice.json");
        // Three notices are submitted together, and only DN3 (customer C5) is stopped, by the
        // shipment lock check.
        assertEquals(List.of("客户“C5”已锁定出库，不能提交。"), messages(run("sm_delivernotice", "submit", "DN1", "DN2", "DN3")));
        DynamicObject dn1 = stored("sm_delivernotice", 1L);
        // Submit writes status B and a last-update user.
        assertEquals("B 1", dn1.getString("billstatus") + " " + dn1.getLong("lastupdateuser"));
        // DN1 gets customer 71 as receiving, settling and paying customer, with linkman 2, address
        // R2 and rate type A filled in.
        assertEquals("71 2 R2 71 71 A", customers(dn1));
        // DN2 keeps its separate settle and paying customers 73 and 74, while its linkman stays 0
        // and its address null.
        assertEquals("72 0 null 73 74 B", customers(stored("sm_delivernotice", 2L)));
        assertEquals("A", stored("sm_delivernotice", 3L).getString("billstatus"));
    }

    /** Delivery notice row checks: processing business type (405) material/owner/product type, kit owner and kit qty. */
    @Test
    void deliverNoticeRowChecks() throws Exception {
        load("notice.json");
        // Row 2 reports the kit owner error before the kit quantity error, both after the
        // processing-type messages, so the list also fixes the order of the checks.
        assertEquals(List.of("物料明细第1行“物料”需为可委外或可生产物料。", "物料明细第1行“货主类型”需为核算组织。",
                "物料明细第1行，“业务类型”为受托生产时“产品类别”需为标准产品。", "物料明细第2行，“业务类型”为受托生产时“产品类别”需为标准产品。",
                "物料明细第2行，套件子件的货主类型和货主必须与套件父件一致。", "物料明细第2行为套件行，“套件数量”必须大于0。"),
                messages(run("sm_delivernotice", "submit", "DN6")));
    }

    /** sm_delivernotice.unsubmit: back to status A; an audited bill is refused by the platform's status check. */
    @Test
    void unsubmitDeliverNotice() throws Exception {
        load("notice.json");
        // DN4 goes back to A, while DN5, in status C, is refused with the platform's status
        // message.
        assertEquals(List.of("单据状态为“C”，不能执行“unsubmit”操作。"), messages(run("sm_delivernotice", "unsubmit", "DN4", "DN5")));
        assertEquals("A C", stored("sm_delivernotice", 4L).getString("billstatus") + " "
                + stored("sm_delivernotice", 5L).getString("billstatus"));
    }

    /** sm_delivernotice.unaudit: back to status A. */
    @Test
    void unauditDeliverNotice() throws Exception {
        load("notice.json");
        assertTrue(run("sm_delivernotice", "unaudit", "DN5").isSuccess());
        assertEquals("A", stored("sm_delivernotice", 5L).getString("billstatus"));
    }

    /** sm_salesagency.submit: book date set to the biz date when the parameter says so. */
    @Test
    void submitSalesAgency() throws Exception {
        load("agency.json");
        // The second data file turns on the parameter that aligns the book date with the biz date,
        // so both bills end up with the same day.
        load("agency-bookdate.json");
        assertTrue(run("sm_salesagency", "submit", "SA1", "SA2").isSuccess());
        DynamicObject sa1 = stored("sm_salesagency", 1L);
        assertEquals("B 2026-03-05 2026-03-05", sa1.getString("billstatus") + " " + day(sa1, "bookdate") + " "
                + day(stored("sm_salesagency", 2L), "bookdate"));
    }

    /** SalesAgencySubmitValidator: without the parameter a book date before the biz date is refused, others kept. */
    @Test
    void agencyBookDateCheck() throws Exception {
        load("agency.json");
        // Without the parameter, SA1's earlier book date is refused; SA2 is still submitted and
        // keeps its own book date.
        assertEquals(List.of("“记账日期”不能早于“业务日期”。"), messages(run("sm_salesagency", "submit", "SA1", "SA2")));
        DynamicObject sa2 = stored("sm_salesagency", 2L);
        assertEquals("A B 2026-03-09", stored("sm_salesagency", 1L).getString("billstatus") + " " + sa2.getString("billstatus")
                + " " + day(sa2, "bookdate"));
    }

    /** SalesAgencyAuxptyValidator: with parameter "1" the auxiliary property must be filled and complete. */
    @Test
    void agencyAuxptyCheck() throws Exception {
        load("agency.json");
        assertTrue(run("sm_salesagency", "submit", "SA3").isSuccess());
        // SA3 submits while the parameter is off; its data is loaded again, together with the
        // parameter file, before the same bill is submitted a second time.
        load("agency.json");
        load("agency-aux.json");
        assertEquals(List.of("请填写“物料明细”第1行“辅助属性”字段。", "请完整录入“物料明细”第2行“辅助属性”字段。"),
                messages(run("sm_salesagency", "submit", "SA3")));
    }

    /** sm_returnapply.submit: org, warehouse and kit checks pass; kit quantity defaults and customer defaults set. */
    @Test
    void submitReturnApply() throws Exception {
        load("returnapply.json");
        assertTrue(run("sm_returnapply", "submit", "RA1").isSuccess());
        DynamicObject ra = stored("sm_returnapply", 1L);
        DynamicObjectCollection rows = ra.getDynamicObjectCollection("billentry");
        // Both kit rows get a default kit quantity of 2, and the settle customer defaults to 71.
        assertEquals("B 71 2 2", ra.getString("billstatus") + " " + ra.getLong("settlecustomer") + " "
                + rows.get(0).getBigDecimal("kitqty") + " " + rows.get(1).getBigDecimal("kitqty"));
    }

    /** SaleReturnApplyOtherValidator: settle, inventory and inspection orgs from relations, self, or the view-type fallback. */
    @Test
    void returnApplyOrgChecks() throws Exception {
        load("returnapply.json");
        // Four messages come from two bills, in the order the validation ran rather than by row
        // number, so a row 2 message follows a row 3 message.
        assertEquals(List.of("物料明细第1行的结算组织“S03”不是销售组织可用的结算组织。", "物料明细第2行的库存组织“S04”不是销售组织可用的库存组织。",
                "物料明细第3行质检组织“Q02”，不是库存组织可用的质检组织。", "物料明细第2行的结算组织“S04”不是销售组织可用的结算组织。"),
                messages(run("sm_returnapply", "submit", "RA2", "RA3")));
    }

    /** WareHouseValidator: the warehouse must belong to the row's inventory org, and needs one. */
    @Test
    void returnApplyWarehouseCheck() throws Exception {
        load("returnapply.json");
        // Row 1's warehouse W2 is not assigned to org S01, and row 2 has a warehouse but no
        // inventory org.
        assertEquals(List.of("物料明细第1行，仓库“W2”未分配给库存组织“S01”使用。", "物料明细第2行，如需录入仓库时，请先录入库存组织。"),
                messages(run("sm_returnapply", "submit", "RA4")));
    }

    /** Return apply row checks: VMI material and owner, kit fields of a non-kit material, kit child parent and owner. */
    @Test
    void returnApplyRowChecks() throws Exception {
        load("returnapply.json");
        // The VMI material message appears twice with slightly different wording. The remaining
        // messages come from VMIOwnerValidator, KitSalesValidator and KitSalesOwnerValidator, for
        // rows 1, 2 and 4.
        assertEquals(List.of("物料明细第1行业务类型领域为VMI,物料编码“M1”不是可VMI的物料。",
                "物料明细第1行Mat（M1）物料的套件为“否”时，物料销售信息中定价方式、套件发货方式、套件退货方式、单据套件结构控制都必须为空。",
                "物料明细第1行，业务类型领域为VMI,物料编码“M1”不是可VMI的物料。", "物料明细第1行，业务类型领域为VMI时，货主类型必须为供应商且货主不能为空。",
                "物料明细第2行为套件子件，但单据中没有对应的套件父件。", "物料明细第4行，套件子件的货主类型和货主必须与套件父件一致。"),
                messages(run("sm_returnapply", "submit", "RA7")));
    }

    /** sm_returnapply.unsubmit and .unaudit: back to status A. */
    @Test
    void unsubmitAndUnauditReturnApply() throws Exception {
        load("returnapply.json");
        // Unsubmit and unaudit are separate runs on RA5 and RA6, and both bills end in A.
        assertTrue(run("sm_returnapply", "unsubmit", "RA5").isSuccess());
        assertTrue(run("sm_returnapply", "unaudit", "RA6").isSuccess());
        assertEquals("A A", stored("sm_returnapply", 5L).getString("billstatus") + " " + stored("sm_returnapply", 6L).getString("billstatus"));
    }
}
