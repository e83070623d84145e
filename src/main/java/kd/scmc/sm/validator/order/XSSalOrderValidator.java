/*
 * Runs quantity and amount checks on each sales change bill being validated, after asking the
 * extension plugins registered under a cancel-check scenario whether either group should be
 * skipped. validate() calls the plugin proxy once and keeps only the last plugin's map. It then
 * runs checkEntryQty over every data entity, and afterwards checkEntryAmount and
 * checkEntryArJoinAmount over every entity, unless the map turns the matching group off. Each
 * check walks an entry collection and adds one message per failing comparison, using 1-based row
 * numbers. A plugin failure is logged and rethrown as a business exception, so no check runs.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

/**
 * @Desc : 销售变更单数量与金额校验，可由客户化插件取消
 * Validates a sales change bill on the active operation. Customer plugins can switch off the
 * quantity group, the amount group, or both.
 */
public class XSSalOrderValidator extends AbstractValidator {
    /**
     * Used only to record a plugin failure before it is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(XSSalOrderValidator.class);

    @Override
    public void validate() {

        // The try-with-resources closes the trace span even when the plugin failure is rethrown
        // below.
        try (TraceSpan span = Tracer.create("XSSalModelActiveValidator", "validate")) {
            Map<String, Boolean> cancelResult = null;
            try {
                final PluginProxy<IXSalOrderCasePlugin> pluginProxy = PluginProxy.create(null,
                        IXSalOrderCasePlugin.class, "SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK", null);
                // 执行组件
                final List<Map<String, Boolean>> cancelResults = pluginProxy
                        .callReplace(plugin -> plugin.cancelCheck());
                // When several plugins reply, only the last map counts and earlier ones are
                // ignored; a null or empty list leaves cancelResult null, which runs both check
                // groups.
                if (cancelResults != null && cancelResults.size() > 0) {
                    cancelResult = cancelResults.get(cancelResults.size() - 1);
                }
            } catch (final Exception e) {
                // The template's %1$s is filled with the scenario key, and the exception's text is
                // appended so the log and the error carry the cause.
                String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。", "BillTplHelper_0", "scmc-sm-business", new Object[0]);
                msg = String.format(msg, "SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK");
                final StringBuilder msgTotal = new StringBuilder(msg).append(e);
                LOG.info(msgTotal.toString());
                // Throwing here ends validate before any entity is checked.
                throw new KDBizException(msgTotal.toString());
            }

            // Quantity checks are skipped only when the map holds QTYCHECKCANCEL set to true; a
            // null map, a missing key or false all run them. For example, {QTYCHECKCANCEL=true}
            // skips the quantity checks but still runs the amount checks.
            if (cancelResult == null || cancelResult.get("QTYCHECKCANCEL") == null
                    || !cancelResult.get("QTYCHECKCANCEL")) {
                for (final ExtendedDataEntity extend : this.dataEntities) {
                    this.checkEntryQty(extend);
                }
            }
            // One flag switches off both the receipt-plan check and the linked-receivable check.
            if (cancelResult == null || cancelResult.get("AMOUNTCHECKCANCEL") == null
                    || !cancelResult.get("AMOUNTCHECKCANCEL")) {

                for (final ExtendedDataEntity extend : this.dataEntities) {
                    this.checkEntryAmount(extend);
                    this.checkEntryArJoinAmount(extend);
                }
            }
        }
    }

    /**
     * 行类型控制标准为1的分录只校验关联应收金额
     *
     * @param extend
     */
    private void checkEntryArJoinAmount(final ExtendedDataEntity extend) {
        // Handles only rows whose line type has control criterion "1", the exact complement of
        // checkEntryQty, so each row gets one kind of check or the other.
        final DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            final DynamicObject billEntry = entrys.get(i);

            final DynamicObject linetype = billEntry.getDynamicObject("linetype");
            // A row with no line type is skipped here but is quantity-checked in checkEntryQty.
            if (linetype == null || !"1".equals(linetype.getString("controlcriterion"))) {
                continue;
            }

            BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
            final BigDecimal arJoinAmount = billEntry.getBigDecimal("arjoinamount");
            // A cancelled row counts as having a zero tax-inclusive total, so any positive linked
            // receivable amount makes it fail. This comparison ignores case, unlike the
            // change-type checks elsewhere.
            if (ChangeTypeEnum.CANCEL.getValue().equalsIgnoreCase(billEntry.getString("entrychangetype"))) {
                amountAndTax = BigDecimal.ZERO;
            }
            // A null on either side skips the row. Example: amountandtax 80 and arjoinamount 100
            // give 80 < 100, so a message is added; a cancelled row with arjoinamount 0.01 also
            // fails, since 0 < 0.01.
            if (amountAndTax != null && arJoinAmount != null && amountAndTax.compareTo(arJoinAmount) < 0) {
                final int row = i + 1;
                final String tips = String.format(ResManager.loadKDString("第%1$s行分录的价税合计小于关联应收金额，不允许提交。", "SM-E-476148", "scmc-sm-opplugin", new Object[0]),row);
                // Uses the two-argument addMessage overload, unlike the Error-level calls in the
                // other checks.
                this.addMessage(extend, tips);
            }
        }
    }

    /**
     * 数量校验：行类型控制标准不为1的分录
     * 变更类型为变更时，变更后的发货上限数量大于等于订单的关联数量、已调拨申请数量，
     * 变更后的数量大于等于订单的关联应收、关联采购、关联确认、关联生产数量；
     * 变更类型为取消时，各关联数量不能大于0；取消的发货计划行实际发货数量不能大于0
     *
     * @param extend
     */
    private void checkEntryQty(final ExtendedDataEntity extend) {
        final DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
        for (int i = 0; i < entrys.size(); i++) {
            final DynamicObject billEntry = entrys.get(i);
            final DynamicObject linetype = billEntry.getDynamicObject("linetype");
            // A row with no line type falls through and is checked here.
            if (linetype != null && "1".equals(linetype.getString("controlcriterion"))) {
                continue;
            }
            // Read before the branch because both the update and cancel paths compare it.
            final BigDecimal associatedProBaseQty = billEntry.getBigDecimal("associatedprobaseqty");
            // For an updated row, the new delivery upper limit must cover the associated and
            // transfer-applied quantities, and the new base quantity must cover the receivable,
            // purchase, confirmation and production linked quantities. Each failing comparison
            // adds its own message, so one row can produce up to six.
            if (ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("entrychangetype"))) {
                final BigDecimal baseUpQty = billEntry.getBigDecimal("deliverbaseqtyup");
                final BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                final BigDecimal associatedBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                final BigDecimal baseArJoinQty = billEntry.getBigDecimal("basearjoinqty");
                final BigDecimal basePurJoinQty = billEntry.getBigDecimal("basepurjoinqty");
                final BigDecimal transApplyBaseQty = billEntry.getBigDecimal("transapplybaseqty");
                final BigDecimal cfmJoinBaseQty = billEntry.getBigDecimal("cfmjoinbaseqty");
                // Only a strictly smaller value fails, so equal quantities pass; e.g. an upper
                // limit of 10 against an associated quantity of 10 is accepted.
                if (baseUpQty.compareTo(associatedBaseQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行变更后的“发货上限数量”必须大于等于订单的“关联数量”。", "XSSalModelActiveValidator_4", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
                // Example: baseqty 10 and basearjoinqty 12 give 10 < 12, so the row is rejected.
                if (baseQty.compareTo(baseArJoinQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于订单的“关联应收数量”。", "XSSalModelActiveValidator_5", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
                if (baseQty.compareTo(basePurJoinQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于订单的“关联采购数量”。", "XSSalModelActiveValidator_6", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
                if (baseUpQty.compareTo(transApplyBaseQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行变更后的“发货上限数量”必须大于等于订单的“已调拨申请数量”。", "XSSalModelActiveValidator_7",
                            "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }

                if (baseQty.compareTo(cfmJoinBaseQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行变更后的“数量”必须大于等于订单的“关联确认数量”。", "XSSalModelActiveValidator_9",
                            "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
                if (baseQty.compareTo(associatedProBaseQty) < 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString("物料明细第%s行数量必须大于订单关联生产数量。", "SM-W-617254", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("entrychangetype"))) {

                final BigDecimal associatedBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                final BigDecimal baseArJoinQty = billEntry.getBigDecimal("basearjoinqty");
                final BigDecimal basePurJoinQty = billEntry.getBigDecimal("basepurjoinqty");
                final BigDecimal transApplyBaseQty = billEntry.getBigDecimal("transapplybaseqty");
                final BigDecimal baseBackQty = billEntry.getBigDecimal("basebackqty");
                final BigDecimal cfmJoinBaseQty = billEntry.getBigDecimal("cfmjoinbaseqty");
                if (associatedBaseQty.compareTo(BigDecimal.ZERO) > 0 || baseArJoinQty.compareTo(BigDecimal.ZERO) > 0
                        || basePurJoinQty.compareTo(BigDecimal.ZERO) > 0
                        || transApplyBaseQty.compareTo(BigDecimal.ZERO) > 0
                        || baseBackQty.compareTo(BigDecimal.ZERO) > 0
                        || cfmJoinBaseQty.compareTo(BigDecimal.ZERO) > 0
                        || associatedProBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                    final int row = i + 1;
                    String msg = ResManager.loadKDString(
                            "物料明细第“%1$s”行的“关联数量”、“关联应收数量”、“关联确认数量”、“关联采购数量”、“关联生产数量”、“已调拨申请数量”、“已退库数量”中存在大于0的数量，不能删除。",
                            "XSSalModelActiveValidator_1", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, row);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
            }

            // Delivery plan rows are checked for every row that reaches this point, whatever that
            // row's own change type.
            final DynamicObjectCollection deliverEntrys = billEntry.getDynamicObjectCollection("orderdeliverentry");
            if (deliverEntrys.isEmpty()) {
                continue;
            }
            for (int j = 0; j < deliverEntrys.size(); j++) {
                // Only cancelled plan rows are checked, and a positive actual shipped quantity
                // blocks them. The message carries both 1-based indexes, e.g. material row 2, plan
                // row 3.
                if (ChangeTypeEnum.CANCEL.getValue().equals(deliverEntrys.get(j).getString("delentrychangetype"))) {
                    final BigDecimal actQty = deliverEntrys.get(j).getBigDecimal("d_actqty");
                    if (actQty.compareTo(BigDecimal.ZERO) > 0) {
                        String msg = ResManager.loadKDString("物料明细第%1$s行的发货计划第%2$s行的“实际发货数量”大于0，不能删除。", "XSSalModelActiveValidator_2",
                                "scmc-sm-opplugin", new Object[0]);
                        msg = String.format(msg, (i + 1), (j + 1));
                        this.addMessage(extend, msg, ErrorLevel.Error);
                    }
                }
            }
        }
    }

    /**
     * 金额校验
     *
     * @param extend
     */
    private void checkEntryAmount(final ExtendedDataEntity extend) {
        // Walks the receipt plan entries rather than the material entries. A cancelled receipt row
        // fails when r_remainamount is above zero, and zero passes.
        final DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("recplanentry");
        for (int i = 0; i < entrys.size(); i++) {
            final DynamicObject billEntry = entrys.get(i);
            if (ChangeTypeEnum.CANCEL.getValue().equals(billEntry.getString("recentrychangetype"))) {
                final BigDecimal remainAmount = billEntry.getBigDecimal("r_remainamount");
                if (remainAmount.compareTo(BigDecimal.ZERO) > 0) {
                    String msg = ResManager.loadKDString("收款计划第%1$s行的“关联收款金额”大于0，不能删除。",
                            "XSSalModelActiveValidator_3", "scmc-sm-opplugin", new Object[0]);
                    msg = String.format(msg, i + 1);
                    this.addMessage(extend, msg, ErrorLevel.Error);
                }
            }
        }
    }

}
