/*
 * Writes amounts from trading-tax records back onto sales bills. synchTaxAmount groups the tax
 * records by bill entry, lets SmAmountReCalculator recompute the amounts and builds the fill-back
 * result. When it finds several tax rates on an entry, it leaves an isMultiTax flag in the shared
 * operateOption. executeFillBackExt reads that flag to blank the entry tax-rate fields and, for
 * sales orders, recalculates the receipt plan. onPreparePropertys loads the currency, price, tax
 * and amount fields these steps use, plus receipt-plan fields for sales orders.
 */
package kd.scmc.sm.opplugin.taxc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.ext.scmc.taxc.opplugin.AbstractTradingTaxFilBackOp;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.scmc.sm.business.handler.SmAmountReCalculator;
import kd.scmc.sm.business.helper.SalOrderRecPlanHelper;

/**
 * <p>
 * 销售模块交易税务同步反写字段 操作插件
 * </p>
 */
public class SmTradingTaxFillBackOp extends AbstractTradingTaxFilBackOp {
    /**
     * Every bill type gets the amount and tax fields. Only sm_salorder and sm_xssalorder also load
     * their receipt plan entry fields and every dimension path the amount plan context may need.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("settlecurrency"); // 结算币别
        fieldKeys.add("currency"); // 币别
        fieldKeys.add("exchangerate"); // 汇率
        fieldKeys.add("exchangetype"); // 汇率类型
        fieldKeys.add("taxamount");// 税额
        fieldKeys.add("price");// 单价
        fieldKeys.add("qty");// 数量
        fieldKeys.add("amount");// 金额
        fieldKeys.add("curamount");
        fieldKeys.add("taxrate");// 税率
        fieldKeys.add("discounttype");// 折扣类型
        fieldKeys.add("discountamount"); // 折扣
        fieldKeys.add("amountandtax");// 价税合计
        fieldKeys.add("curamountandtax"); // 本位币价税合计
        fieldKeys.add("priceandtax"); // 含税单价
        fieldKeys.add("totaltaxamount");
        fieldKeys.add("totalallamount");// 整单价税合计
        fieldKeys.add("curtotalallamount");// 本币整单价税合计
        fieldKeys.add("discountrate");

        String entityName = this.billEntityType.getName();
        if (entityName.equals("sm_salorder") || entityName.equals("sm_xssalorder")) {
            fieldKeys.add("totalallamount");// 整单价税合计
            // 销售订单，存在收款计划
            fieldKeys.add("recplanentry");// 收款计划明细
            fieldKeys.add("bizdate");// 业务日期
            fieldKeys.add("reccondition");// 收款条件
            fieldKeys.add("ispayrate");
            fieldKeys.add("settlecurrency");// 结算币别
            fieldKeys.add("r_itemname");// 收款条件条目名称
            fieldKeys.add("r_recadvanceamount");
            fieldKeys.add("r_remainamount");
            fieldKeys.add("r_unremainamount");
            fieldKeys.add("r_recadvancerate");
            fieldKeys.add("r_needrecadvance");
            fieldKeys.add("r_duedate");// 到期日
            fieldKeys.add("recentrychangetype");
            fieldKeys.add("r_controlsend");
            fieldKeys.add("r_prepayctrlstrategy");
            // 收款计划可能用到的维度字段
            Set<String> dimFieldPaths = AmountPlanContextHelper.getAllPossibleDimFieldPaths(entityName);
            // The dimension paths are resolved from the entity name, so the set differs between
            // the two sales order types.
            fieldKeys.addAll(dimFieldPaths);
        }

    }

    /**
     * @param bill           单据
     * @param entryKey       分录标识
     * @param taxRecordInfos 交易税务记录集合
     * @return 回写实体
     * @Desc 同步交易税务源单金额
     */
    protected TaxcRecordFillBack synchTaxAmount(DynamicObject bill, String entryKey, List<DynamicObject> taxRecordInfos) {
        // When bill, entryKey or the record list is null, an empty TaxcRecordFillBack is returned
        // and no amounts or flags change.
        TaxcRecordFillBack taxcRecordFillBack = new TaxcRecordFillBack();
        if (bill == null || taxRecordInfos == null || entryKey == null) {
            return taxcRecordFillBack;
        }
        // 按单据分录ID分组交易税务记录（一个分录下可能有多税率）
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = this.groupTaxRecordsByEntryId(taxRecordInfos);

        // 移除是否是多税率的操作变量
        operateOption.removeVariable("isMultiTax");
        // 处理金额计算
        boolean isMultiTax = SmAmountReCalculator.processTaxAmounts(bill, entryKey, taxRecordsGroupedByEntryId);
        // 处理多税率标记
        if (isMultiTax) {
            // The flag is stored as the text "true" because isMultiTaxEnabled compares against
            // exactly that. Because it was removed just before, a single-rate bill never inherits
            // a flag left by an earlier bill in the same operation.
            operateOption.setVariableValue("isMultiTax", "true");
        }
        // Header and entry amounts are recalculated only after the tax amounts are applied.
        // buildFillBack reads the bill after that, so the fill-back carries the recomputed values.
        SmAmountReCalculator.calculateAmounts(bill);
        // 设置回写参数
        return SmAmountReCalculator.buildFillBack(bill);
    }

    /**
     * 按单据分录ID分组交易税务记录
     *
     * @param taxRecords 交易税务记录列表
     * @return 按分录ID分组的交易税务记录映射
     */
    private Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        // Example: records whose bizbillentryid values are 101, 101 and 102 give {101: [first,
        // second], 102: [third]}. Records keep their input order within each list, and an empty
        // input gives an empty map.
        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            Long entryId = taxRecord.getLong("bizbillentryid");
            taxRecordsGroupedByEntryId.computeIfAbsent(entryId, key -> new ArrayList<>()).add(taxRecord);
        }
        return taxRecordsGroupedByEntryId;
    }

    /**
     * @param dataEntitySourceNew 源单
     * @param dataEntityNew       交易税务
     * @Desc 回写后的其他处理
     */
    @Override
    protected void executeFillBackExt(DynamicObject dataEntitySourceNew, DynamicObject dataEntityNew) {
        // The base fill-back handling runs first, and the tax-rate clearing and plan recalculation
        // below run after it on the same source bill.
        super.executeFillBackExt(dataEntitySourceNew, dataEntityNew);

        // 多税率时清空分录税率字段，不是则走默认逻辑即可
        if (this.isMultiTaxEnabled()) {
            // This applies only when synchTaxAmount flagged multiple rates. With a single rate,
            // the entry tax fields are left untouched here.
            this.clearTaxRateFields(dataEntitySourceNew);
        }

        // The entity name of the source bill decides whether the receipt plan is recalculated.
        // Other bill types pass through unchanged.
        processSalOrderRecPlan(dataEntitySourceNew, dataEntitySourceNew.getDataEntityType().getName());
    }

    private boolean isMultiTaxEnabled() {
        // Both checks must pass for a true result. An absent variable or any other value counts as
        // single-rate.
        return operateOption.containsVariable("isMultiTax") &&
                "true".equals(operateOption.getVariableValue("isMultiTax"));
    }

    /**
     * Clears taxrateid and taxrate on every row of the billentry collection, then removes the flag
     * so the next bill starts unflagged unless synchTaxAmount sets it again.
     */
    private void clearTaxRateFields(DynamicObject bill) {
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject dynamicObject : collection) {
            dynamicObject.set("taxrateid", null);
            dynamicObject.set("taxrate", null);
        }
        // 清理临时变量
        operateOption.removeVariable("isMultiTax");
    }

    /**
     * Only sm_salorder and sm_xssalorder carry a receipt plan here. For them, the plan is
     * recalculated from the bill as it stands after the fill-back.
     */
    private void processSalOrderRecPlan(DynamicObject bill, String dataEntityName) {
        // 收款计划表反算
        if ("sm_salorder".equals(dataEntityName) || "sm_xssalorder".equals(dataEntityName)) {
            // A plan kept by rate is recalculated from the refreshed bill before
            // changeUnRemainAmount runs, and that order is kept.
            SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
            SalOrderRecPlanHelper.changeUnRemainAmount(bill);
        }
    }

}
