/*
 * Runs after the bizvalid operation on bills that point to a source sales order (sm_salorder)
 * through sourcebillid, and pushes the result back into those orders. The source orders are loaded
 * once and shared in memory. cancelQty first copies the write-back fields of cancelled rows onto
 * them. Each order's kit sequence is then reset and an extension point re-derives its status.
 * Orders the extension reports on are saved, and rows whose close status flipped, compared with a
 * snapshot taken beforehand, have their reservations released or restored. Finally, linked billing
 * plans are recalculated against the updated orders, and failures there are only logged.
 */
package kd.scmc.sm.opplugin.order;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.business.custom.ext.bizextplugin.XSalOrderSynOrderStatusImpl;
import kd.scmc.sm.business.helper.KitSalesHelper;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

/**
 *
 * 激活操作执行插件
 *
 */
public class XSSalOrderBillActiveOp extends AbstractOperationServicePlugIn {

    /**
     * Operation key that endOperationTransaction reacts to; any other operation passes through
     * untouched.
     */
    private final static String BIZVALID = "bizvalid";
    private static final Log logger = LogFactory.getLog(XSSalOrderBillActiveOp.class);
    /**
     * Value of a change bill row's entrychangetype that marks the row as cancelled; cancelQty
     * copies back only such rows.
     */
    private static final String CANCEL_TYPE = "C";
    private static final String F_AMOUNT_AND_TAX = "amountandtax";
    /**
     * Billing plan entity and its entry, queried and edited by recalcBillingPlanBatch; the PLAN_
     * constants are field keys on that entity, and PLAN_BIZ_BILL_ID and PLAN_BIZ_ENTRY_ID link a
     * plan to a source order and to one of its rows.
     */
    private static final String BILLING_PLAN_ENTITY = "msbd_invoiceplan";
    private static final String BILLING_PLAN_ENTRY = "invoiceplanentry";
    private static final String PLAN_BIZ_BILL_ID = "bizbillid";
    private static final String PLAN_BIZ_BILL_ENTITY = "bizbillentity.number";
    private static final String PLAN_BIZ_ENTRY_ID = "bizbillentryid";
    private static final String PLAN_ROW_INVOICE_AMOUNT = "invoiceamount";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // endOperationTransaction reads sourcebillid straight from the bills the operation hands
        // over, while cancelQty reloads each bill in full.
        List<String> keys = e.getFieldKeys();
        keys.add("changebillno");
        keys.add("org");
        keys.add("validstatus");
        keys.add("billstatus");
        keys.add("linkmanphone");
        keys.add("sourcebillid");
        keys.add("entrychangetype");
        keys.add("linetype");
        keys.add("baseqty");
        keys.add("recentrychangetype");
        keys.add("r_recadvanceamount");
        keys.add("r_recamount");
        keys.add("deliverbaseqtyup");
        keys.add("amountandtax");
        keys.add("aramount");
        keys.add("totalallamount");
        keys.add("creator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the receipt-plan amount validator supplied by SalOrderRecPlanHelper for this
        // operation.
        e.addValidator(SalOrderRecPlanHelper.getRecAmountValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Nothing happens for other operation keys or when no bills are passed.
        if (BIZVALID.equals(e.getOperationKey()) && !CommonUtils.isNull(e.getDataEntities())) {
            DynamicObject[] bills = e.getDataEntities();
            // Distinct source order ids; null or non-positive ids are skipped, so a bill without a
            // source contributes nothing.
            Set<Long> srcbillIds = new HashSet<>(4);
            for (DynamicObject bill : bills) {
                Long sourcebillid = bill.getLong("sourcebillid");
                if (sourcebillid != null && sourcebillid > 0) {
                    srcbillIds.add(sourcebillid);
                }
            }
            // This array is the single in-memory copy of the source orders. cancelQty edits it,
            // the extension updates it and recalcBillingPlanBatch reads it, so each step sees the
            // earlier steps' changes.
            DynamicObject[] srcbills = BusinessDataServiceHelper.load(srcbillIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("sm_salorder"));
            // Snapshot of each source row's close status before any change; a row in neither state
            // is in neither set, so it can never count as a transition below.
            Set<Long> oldCloseEntryids = new HashSet<>(4);
            Set<Long> oldUnCloseEntryids = new HashSet<>(4);
            for (DynamicObject srcbill : srcbills) {
                DynamicObjectCollection billentrys = srcbill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryRow : billentrys) {
                    Long entryid = entryRow.getLong("id");
                    String rowCloseStatus = entryRow.getString("rowclosestatus");
                    if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
                        oldUnCloseEntryids.add(entryid);
                    } else if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                        oldCloseEntryids.add(entryid);
                    }
                }

            }
            Set<DynamicObject> needSaveSrcBills = new HashSet<>(4);
            // Extension point with XSalOrderSynOrderStatusImpl as the default; an extension
            // registered under this key takes its place through callReplaceIfPresent.
            PluginProxy<IXSalOrderCasePlugin> pluginProxy =
                    PluginProxy.create(new XSalOrderSynOrderStatusImpl(), IXSalOrderCasePlugin.class,
                            "SCMC_SM_XSSALORDERBILL_ACTIVE_SYNCSTATUS", null);
            Set<Long> close2UncloseEntryids = new HashSet<>(4);
            Set<Long> unClose2CloseEntryids = new HashSet<>(4);
            // cancelQty runs for every bill before any status sync, so the extension already sees
            // the values copied from cancelled rows.
            for (DynamicObject bill : bills) {
                cancelQty(bill, srcbills);
            }
            for (DynamicObject srcBill : srcbills) {
                /*
                 * 重置套件销售行序号
                 */
                KitSalesHelper.resetSeq4KitSale(srcBill);
                if (!CommonUtils.isNull(srcBill)) {
                    // A null or empty result list means the order is neither compared against the
                    // snapshot nor saved.
                    List<Boolean> results = pluginProxy.callReplaceIfPresent(plugin -> plugin
                            .activeSynOrderBillStatus(srcBill));
                    if (results != null && results.size() > 0) {
                        DynamicObjectCollection billentrys = srcBill.getDynamicObjectCollection("billentry");
                        for (DynamicObject entryRow : billentrys) {
                            Long entryid = entryRow.getLong("id");
                            String rowCloseStatus = entryRow.getString("rowclosestatus");
                            // Example: a row that was ROWCLOSE before and is UNROWCLOSE now goes
                            // to close2UncloseEntryids, the reverse goes to unClose2CloseEntryids,
                            // and an unchanged row goes to neither.
                            if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)
                                    && oldCloseEntryids.contains(entryid)) {
                                close2UncloseEntryids.add(entryid);
                            } else if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)
                                    && oldUnCloseEntryids.contains(entryid)) {
                                unClose2CloseEntryids.add(entryid);
                            }
                        }
                        needSaveSrcBills.add(srcBill);
                    }

                }
            }
            logger.info("销售订单，二次定版成功.");
            if (!needSaveSrcBills.isEmpty()) {
                SaveServiceHelper.save(needSaveSrcBills.toArray(new DynamicObject[0]));
            }
            if (!close2UncloseEntryids.isEmpty()) {
                // Rows reopened by the sync have their reservation release undone; a failed
                // service result is rethrown as a KDBizException carrying the service message.
                OperationResult serviceResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
                        "mscommon", "MpsReserveService", "unDoReleaseReserveByEntryIds",
                        new Object[]{"sm_salorder", "rowclose", "rowunclose", close2UncloseEntryids});
                if (!serviceResult.isSuccess()) {
                    throw new KDBizException(serviceResult.getMessage());
                }
            }
            if (!unClose2CloseEntryids.isEmpty()) {
                // Rows newly closed by the sync have their reservations released, with the same
                // failure handling.
                OperationResult serviceResult = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm",
                        "mscommon", "MpsReserveService", "doReleaseReserveByEntryIds",
                        new Object[]{"sm_salorder", "rowclose", "rowclose", unClose2CloseEntryids});
                if (!serviceResult.isSuccess()) {
                    throw new KDBizException(serviceResult.getMessage());
                }
            }
            // Billing plan recalculation is best-effort: any exception is only logged against the
            // first source order. recalcBillingPlanBatch returns before doing anything when
            // srcbills is empty, so srcbills[0] is reached only when at least one order was
            // loaded.
            try {
                // 变更激活后，批量重算关联的开票计划单据
                recalcBillingPlanBatch(srcbills, bills);
            } catch (Exception ex) {
                logger.error("销售合同[" + srcbills[0].getPkValue() + "]开票计划重算失败：", ex);
            }
        }
    }

    /**
     * Copies the write-back-enabled entry fields of the bill's rows marked as cancelled onto the
     * matching rows of its in-memory source order.
     */
    private void cancelQty(DynamicObject bill, DynamicObject[] srcbills) {
        // Reloads the bill in full by its own type, so the entry fields read below do not depend
        // on the properties prepared for the operation.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        Long sourcebillid = bill.getLong("sourcebillid");
        String sourcebillentity = bill.getString("sourcebillentity");
        if (sourcebillid != null && sourcebillentity != null) {
            // The source is loaded through sourcebillentity only to confirm it exists; if it does
            // not, nothing is copied.
            DynamicObject xBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
            if (xBill == null) {
                return;
            }
            // Copying happens only when the change model allows row cancellation for this bill
            // type.
            boolean rowCancel = ChangeModelHelper.isRowCancel(bill.getDynamicObjectType().getName());
            if (rowCancel) {
                DynamicObject srcBill = null;
                // The target is taken from the shared srcbills array rather than xBill, so the
                // edits land on the copy the caller passes to the extension and may save.
                for (DynamicObject sb : srcbills) {
                    if (sb.getPkValue().equals(sourcebillid)) {
                        srcBill = sb;
                        break;
                    }
                }
                if (srcBill == null) {
                    return;
                }
                // 变更前单据体
                DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("billentry");
                // 激活单据的单据体
                DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
                // 回写可以修改的字段
                String[] enableEntryPropertys =
                        ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), "billentry");
                // Each cancelled row is matched to the source row whose id equals its entrysrcid.
                // The first match receives every write-back field value and the search stops; rows
                // of other change types, or without a match, are left alone.
                for (DynamicObject xRow : xBillEntry) {
                    String entryChangeType = xRow.getString("entrychangetype");
                    if (CANCEL_TYPE.equals(entryChangeType)) {
                        for (DynamicObject row : srcBillEntry) {
                            if (row.getLong("id") == xRow.getLong("entrysrcid")) {
                                for (String entryProperty : enableEntryPropertys) {
                                    row.set(entryProperty, xRow.get(entryProperty));
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量重算关联销售合同的开票计划
     *
     * @param srcBills 所有被处理的源单
     */
    private void recalcBillingPlanBatch(DynamicObject[] srcBills, DynamicObject[] xBills) {
        if (srcBills == null || srcBills.length == 0) {
            return;
        }

        // validSrcBillMap holds the qualifying orders by primary key. allSrcEntryMap indexes every
        // row of those orders by entry id, so each plan finds its row with one lookup.
        Map<Object, DynamicObject> validSrcBillMap = new HashMap<>(); // srcPKId -> DynamicObject
        Map<Long, DynamicObject> allSrcEntryMap = new HashMap<>();    // srcEntryId -> DynamicObject

        String srcEntityName = null;

        // 1. 收集所有合法的源单PrimaryKey和行ID
        for (DynamicObject srcBill : srcBills) {
            DynamicObject bizType = srcBill.getDynamicObject("biztype");
            // Only orders with no business type, or with business type number 250, take part, and
            // only if they have rows.
            if (bizType == null || "250".equals(bizType.getString("number"))) {
                DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("billentry");

                // 跳过无分录的源单
                if (srcEntry == null || srcEntry.isEmpty()) {
                    continue;
                }

                validSrcBillMap.put(srcBill.getPkValue(), srcBill);
                // The entity name comes from the first qualifying order and filters all plans;
                // every order here was loaded by the caller as sm_salorder.
                if (srcEntityName == null) {
                    srcEntityName = srcBill.getDataEntityType().getName();
                }

                for (DynamicObject row : srcEntry) {
                    allSrcEntryMap.put(row.getLong("id"), row);
                }
            }
        }

        if (validSrcBillMap.isEmpty()) {
            logger.info("无有效源单需要重算开票计划。");
            return;
        }

        // 2. 批量查询所有关联的开票计划单据
        Object[] srcBillPks = validSrcBillMap.keySet().toArray();
        // Plans are selected by source order id plus source entity number, and only the fields in
        // selectFields are loaded, so any further plan field read below must be added there.
        QFilter qf = new QFilter(PLAN_BIZ_BILL_ID, "in", srcBillPks);
        qf.and(new QFilter(PLAN_BIZ_BILL_ENTITY, "=", srcEntityName));

        String selectFields = "id,bizbillid,bizbillentryid,currency,amount,taxamount,amountandtax,"
                + "invoiceplanentry.id,invoiceplanentry.invoicerate,invoiceplanentry.invoiceamount,invoiceplanentry"
                + ".wbs,invoiceplanentry.project";

        DynamicObject[] plans = BusinessDataServiceHelper.load(BILLING_PLAN_ENTITY, selectFields, new QFilter[]{qf});

        if (plans == null || plans.length == 0) {
            logger.info("未找到关联开票计划，跳过重算。");
            return;
        }

        List<DynamicObject> toSave = new ArrayList<>();
        List<DynamicObject> toDelete = new ArrayList<>(plans.length);

        // 3. 遍历计划单据进行更新
        for (DynamicObject plan : plans) {
            // A plan is kept only if its source row is among the loaded rows, has billingplantype
            // A and has a shipmentinvoice other than A. Every other plan is deleted, including one
            // whose row is no longer present.
            Long sEntryId = plan.getLong(PLAN_BIZ_ENTRY_ID);

            // 从全局 Map 中获取对应的行，而不是从 billentry 集合中遍历
            DynamicObject srcRow = allSrcEntryMap.get(sEntryId);

            // 判断 srcRow 是否存在，其 billingplantype 和 shipmentinvoice 字段
            if (srcRow != null && "A".equals(srcRow.getString("billingplantype"))
                    && !"A".equals(srcRow.getString("shipmentinvoice"))) {

                boolean planChanged = false; // 标记计划单据是否发生修改

                // A kept plan without rows is skipped: it is neither saved nor deleted.
                DynamicObjectCollection planRows = plan.getDynamicObjectCollection(BILLING_PLAN_ENTRY);

                // 无开票计划行的单据直接跳过
                if (planRows == null || planRows.isEmpty()) {
                    continue;
                }

                // 收款计划行WBSSRCEntity
                String wbsSrcEntity = srcRow.getString("bizwbssrcenitiy");
                // Plan rows of a source row whose bizwbssrcenitiy is pmts_demand_list keep their
                // project and WBS. Otherwise, any plan row that differs from the source row in
                // either field is given both source values.
                if (!"pmts_demand_list".equals(wbsSrcEntity)) {
                    DynamicObject srcProject = srcRow.getDynamicObject("project");
                    DynamicObject srcWbs = srcRow.getDynamicObject("wbs");
                    // 执行更新
                    for (DynamicObject pr : planRows) {
                        DynamicObject prProject = pr.getDynamicObject("project");
                        DynamicObject prWbs = pr.getDynamicObject("wbs");
                        // 只要其中任何一个不为源单的值就应该更新
                        boolean projectChanged = !isSamePk(prProject, srcProject);
                        boolean wbsChanged = !isSamePk(prWbs, srcWbs);
                        if (projectChanged || wbsChanged) {
                            planChanged = true;
                            pr.set("wbs", srcRow.getDynamicObject("wbs"));
                            pr.set("project", srcRow.getDynamicObject("project"));
                        }
                    }
                }

                // 开票计划表头的taxamount应该变得和源单的税额相等
                BigDecimal srcTaxAmount = srcRow.getBigDecimal("taxamount");
                // Header tax and pre-tax amounts follow the source row only when both sides are
                // non-null and differ; a null on either side leaves the plan value unchanged.
                BigDecimal planTaxAmount = plan.getBigDecimal("taxamount");
                // 源单行与计划的税额均不为null，且金额不相等
                if (srcTaxAmount != null && planTaxAmount != null && srcTaxAmount.compareTo(planTaxAmount) != 0) {
                    planChanged = true;
                    plan.set("taxamount", srcTaxAmount);
                }
                // 不含税金额
                BigDecimal srcAmount = srcRow.getBigDecimal("amount");
                BigDecimal planAmount = plan.getBigDecimal("amount");
                // 源单行与计划的金额均不为null，且金额不相等
                if (srcAmount != null && planAmount != null && srcAmount.compareTo(planAmount) != 0) {
                    planChanged = true;
                    plan.set("amount", srcAmount);
                }
                // 价税合计变化时按比例重新分配计划行的开票金额
                BigDecimal srcAmt = srcRow.getBigDecimal(F_AMOUNT_AND_TAX);
                BigDecimal planAmt = plan.getBigDecimal(F_AMOUNT_AND_TAX);
                // Rows are reallocated only when amountandtax differs; if only the header tax or
                // amount changed, the row invoice amounts stay as they are.
                if (srcAmt != null && planAmt != null && srcAmt.compareTo(planAmt) != 0) {
                    planChanged = true;
                    plan.set(F_AMOUNT_AND_TAX, srcAmt);

                    // 更新开票计划行的金额
                    DynamicObject currency = plan.getDynamicObject("currency");
                    // Row amounts are rounded to the plan currency's amount precision.
                    int amtPrecision = currency.getInt("amtprecision");

                    int rowCount = planRows.size();
                    BigDecimal allocated = BigDecimal.ZERO;

                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject pr = planRows.get(i);
                        BigDecimal rowAmt;
                        // Example with a total of 1000.00, precision 2 and rates 33.33, 33.33 and
                        // 33.34: the first two rows get 333.30 each, allocated becomes 666.60, and
                        // the last row gets 333.40 whatever its own rate. The rows therefore
                        // always add up to the total, and a plan with a single row receives the
                        // whole total.
                        if (i == rowCount - 1) {
                            // 最后一行直接用总金额减去已累加的绝对额，确保绝对准确
                            rowAmt = srcAmt.subtract(allocated).setScale(amtPrecision, RoundingMode.HALF_UP);
                        } else {
                            // The rates are not checked to sum to 100; any shortfall or excess
                            // ends up in the last row.
                            BigDecimal currentRowRate = pr.getBigDecimal("invoicerate");
                            // 公式：总额 * (当前行比例 / 100)
                            // 使用 divide(100, 10, ...) 保证高精度计算过程，避免中间结果丢失精度
                            rowAmt = srcAmt.multiply(currentRowRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)).setScale(amtPrecision, RoundingMode.HALF_UP);
                            allocated = allocated.add(rowAmt);
                        }
                        pr.set(PLAN_ROW_INVOICE_AMOUNT, rowAmt);
                    }
                }
                if (planChanged) {
                    toSave.add(plan);
                }
            } else {
                // 不满足收款计划的单行，需要执行的动作是删除该开票计划
                toDelete.add(plan);
            }
        }

        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            logger.info("开票计划批量重算完成，更新单据数：" + toSave.size());
        } else {
            logger.info("所有开票计划与源单价税合计、WBS、项目一致，无需更新。");
        }

        if (!toDelete.isEmpty()) {
            // Every plan to delete was loaded as msbd_invoiceplan, so the first plan's type serves
            // for the whole batch.
            DeleteServiceHelper.delete(toDelete.get(0).getDataEntityType(), toDelete.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Compares two referenced objects by primary key. A missing object and one with a null key
     * count as the same; otherwise the two are equal only when their keys are equal.
     */
    private boolean isSamePk(DynamicObject xRow, DynamicObject srcRow) {
        Object pkA = (xRow == null) ? null : xRow.getPkValue();
        Object pkB = (srcRow == null) ? null : srcRow.getPkValue();
        if (pkA == null) {
            return pkB == null;
        }
        return pkA.equals(pkB);
    }
}
