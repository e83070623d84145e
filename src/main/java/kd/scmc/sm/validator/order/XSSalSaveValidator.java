/*
 * Checks sales change bills on save and submit. On every operation it loads each bill's source
 * sales order and rejects the bill unless that order's status equals the audited value. Only for
 * the "submit" key does it go on to quantity checks, choosing checkQty when the entity uses row
 * cancel and checkAllCancelAndQty otherwise. srcBillEntryMap is filled by one batch query before
 * the per-bill loop, so checkQty reads source quantities from it instead of querying for each row.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.scmc.sm.business.helper.BillParameterHelper;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.scmc.sm.enums.StatusEnum;

/**
 * 功能描述: xSalOrder实体保存校验
 *
 */
public class XSSalSaveValidator extends AbstractValidator {
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Maps a source order entry id to that entry's quantity. It is replaced on each submit and
     * read only by checkQty.
     */
    private Map<Long, BigDecimal> srcBillEntryMap = new HashMap<>(16);

    @Override
    public void validate() {

        try (TraceSpan span = Tracer.create("XSalSaveValidator", "validate")) {
            // 校验源销售订单是否已审核
            for (final ExtendedDataEntity extend : this.dataEntities) {
                final DynamicObject entity = extend.getDataEntity();
                final Long srcBillID = entity.getLong("sourcebillid");
                // One load per bill, reading only the status field of the source order.
                final DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "sm_salorder",
                        "billstatus");
                if (!StatusEnum.AUDIT.getValue().equals(srcBill.getString("billstatus"))) {
                    this.addErrorMessage(extend,
                            ResManager.loadKDString("销售订单未审核，无法保存。", "XSSalSaveValidator_0", "scmc-sm-opplugin", new Object[0]));
                }
            }

            final String operateKey = this.getOperateKey();
            if ("submit".equals(operateKey)) {
                // Both settings are read once per submit and apply to every bill in the batch.
                final Boolean rowCancel = ChangeModelHelper.isRowCancel(this.getEntityKey());
                final Boolean enableXSSalOrderBill = (Boolean) BillParameterHelper
                        .getSalesOrderParameter("enablexssalorderbill");
                // The map stays empty unless both the parameter and row cancel are true.
                this.srcBillEntryMap = this.querySrcBillEntryMap(enableXSSalOrderBill, rowCancel);
                for (final ExtendedDataEntity extend : this.dataEntities) {
                    // Boolean.TRUE.equals treats a null row-cancel result as false, which sends
                    // the bill to checkAllCancelAndQty.
                    if (Boolean.TRUE.equals(rowCancel)) {
                        this.checkQty(extend);
                    } else {
                        this.checkAllCancelAndQty(extend);
                    }
                }
            }
        }
    }

    /**
     * 校验销售订单
     *
     * @param data
     */
    private void checkAllCancelAndQty(final ExtendedDataEntity data) {
        final DynamicObject bill = data.getDataEntity();
        final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        if (entrys == null || entrys.isEmpty()) {
            return;
        }
        // Starts true and is cleared by any row that is not cancelled. For example, rows CANCEL,
        // CANCEL give an error, while CANCEL, UPDATE do not. The zero-quantity check still applies
        // to cancelled rows.
        boolean isAllCancel = true;
        for (int i = 0; i < entrys.size(); i++) {
            final DynamicObject billEntry = entrys.get(i);
            if (!ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {
                isAllCancel = false;
            }
            final BigDecimal qty = billEntry.getBigDecimal("qty");
            // Uses compareTo, so a scaled zero such as 0.00 also counts as empty.
            if (qty == null || qty.compareTo(ZERO) == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请填写“物料明细”第{0}行“数量”。", "XSSalSaveValidator_1",
                        "scmc-sm-opplugin", new Object[] { i + 1 }));
            }
        }

        if (isAllCancel) {
            this.addErrorMessage(data,
                    ResManager.loadKDString("物料明细不允许全部取消。", "XSalSubmitValidator_0", "scmc-sm-opplugin", new Object[0]));
        }
    }

    /**
     * 数量校验
     *
     * @param extend
     */
    private void checkQty(final ExtendedDataEntity extend) {
        final DynamicObject xBill = extend.getDataEntity();
        final DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("billentry");
        if (xBillEntry == null || xBillEntry.isEmpty()) {
            return;
        }
        for (int i = 0; i < xBillEntry.size(); i++) {
            final int seq = i + 1;
            final DynamicObject entry = xBillEntry.get(i);
            if (entry == null) {
                continue;
            }
            final BigDecimal qty = entry.getBigDecimal("qty");
            final String changeType = entry.getString("entrychangetype");
            //变更行数量为0且源单分录数量大于0时提示填写数量
            if (qty != null && qty.compareTo(ZERO) == 0 && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                // An empty map means the parameter is off or no rows qualified, so updated
                // zero-quantity rows pass.
                if (this.srcBillEntryMap.isEmpty()) {
                    continue;
                }
                final Long srcEntryId = entry.getLong("entrysrcid");
                final BigDecimal srcQty = this.srcBillEntryMap.get(srcEntryId);
                if (srcEntryId != null && srcQty != null && srcQty.compareTo(ZERO) > 0) {
                    this.addErrorMessage(extend, ResManager.loadKDString("请填写“物料明细”第{0}行“数量”。", "XSSalSaveValidator_1",
                            "scmc-sm-opplugin", new Object[] { seq }));
                }
            }
            //新增行时校验数量是否为0
            if (qty != null && qty.compareTo(ZERO) == 0 && ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                this.addErrorMessage(extend, ResManager.loadKDString("请填写“物料明细”第{0}行“数量”。", "XSSalSaveValidator_1",
                        "scmc-sm-opplugin", new Object[] { seq }));
            }
        }

    }

    /**
     * 查询数量为0的变更行对应源单分录的数量
     *
     * @param enableXSSalOrderBill
     *            是否启用
     * @param rowCancel
     *            是否行变更
     * @return 源单分录ID与源单分录数量的映射
     */
    private Map<Long, BigDecimal> querySrcBillEntryMap(final Boolean enableXSSalOrderBill, final Boolean rowCancel) {
        final Map<Long, BigDecimal> result = new HashMap<>(16);
        // Both settings must be true; otherwise the method returns an empty map.
        if (enableXSSalOrderBill != null && enableXSSalOrderBill) {
            if (rowCancel != null && rowCancel) {
                final Set<Long> srcBillEntryIds = new HashSet<>(16);
                for (final ExtendedDataEntity data : this.dataEntities) {
                    final DynamicObject bill = data.getDataEntity();
                    if (bill != null) {
                        final DynamicObjectCollection xBillEntry = bill.getDynamicObjectCollection("billentry");
                        if (xBillEntry == null || xBillEntry.isEmpty()) {
                            continue;
                        }
                        for (int i = 0; i < xBillEntry.size(); i++) {
                            final DynamicObject entry = xBillEntry.get(i);
                            if (entry == null) {
                                continue;
                            }
                            final BigDecimal qty = entry.getBigDecimal("qty");
                            final String changeType = entry.getString("entrychangetype");
                            // Uses the same selection rule as checkQty, so the map covers exactly
                            // the ids it will look up.
                            if (qty != null && qty.compareTo(ZERO) == 0 && ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                srcBillEntryIds.add(entry.getLong("entrysrcid"));
                            }
                        }
                    }
                }
                // Returning early avoids running a query with an empty IN list.
                if (srcBillEntryIds.isEmpty()) {
                    return result;
                }
                // A single query over the sales order entries fetches each requested entry id with
                // its quantity.
                final DataSet queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sm_salorder",
                        "id,billentry.id as entryid,billentry.qty as qty",
                        new QFilter[] { new QFilter("billentry.id", "in", srcBillEntryIds) }, null);
                // The finally block closes the data set even if reading a row throws.
                try {
                    while (queryDataSet != null && queryDataSet.hasNext()) {
                        final Row row = queryDataSet.next();
                        result.put(row.getLong("entryid"), row.getBigDecimal("qty"));
                    }
                } finally {
                    if (queryDataSet != null) {
                        queryDataSet.close();
                    }
                }
            }
        }
        return result;
    }
}
