/*
 * Validates bills on activation against the sales orders they reference through srcid. Extension
 * plugins under a named scenario can first cancel the quantity check, the amount check, or both. A
 * plugin failure aborts the whole validation. The quantity check loads all referenced source
 * orders in one query, then compares each updated line with the source line at the same position.
 * The amount check flags updated lines whose amountandtax is below aramount.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.sm.consts.SalesOrderEntryConst;
import kd.scmc.sm.consts.SalesOrderRecPlanConst;
import kd.scmc.sm.enums.ChangeTypeEnum;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

public class XSSalActiveValidator extends AbstractValidator {

	private static final Log LOG = LogFactory.getLog(XSalActiveValidator.class);

	@Override
	public void validate() {

		// Try-with-resources closes the trace span even when a plugin exception is thrown out.
		try (TraceSpan span = Tracer.create("XSSalActiveValidator", "validate")) {
			// 执行客户化操作
			Map<String, Boolean> cancelCheckResult = null;
			try {
				PluginProxy<IXSalOrderCasePlugin> proxy = PluginProxy.create(null, IXSalOrderCasePlugin.class,
						"SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK", null);
				// callReplace gathers one cancelCheck map per plugin; the list may be null or
				// empty when no plugin answers.
				List<Map<String, Boolean>> cancelCheckResults = proxy
						.callReplace(plugin -> plugin.cancelCheck());

				if (cancelCheckResults != null && cancelCheckResults.size() > 0)
					// 处理方法有顺序,以最后结果为准
					cancelCheckResult = cancelCheckResults.get(cancelCheckResults.size() - 1);

			} catch (Exception ex) {
				// 客户化方案处理异常
				String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。", "BillTplHelper_0",
						"scmc-sm-business", new Object[0]);
				msg = String.format(msg,
						"SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK");
				// The exception's text is appended, logged at info level and rethrown, which stops
				// validation for every bill in the batch.
				String msgTotal = msg + ex;
				LOG.info(msgTotal);
				throw new KDBizException(msgTotal);
			}

			// The quantity check runs unless the map holds QTYCHECKCANCEL as true. For example,
			// {QTYCHECKCANCEL: true} skips only this block, and the amount check below still runs.
			if (cancelCheckResult == null || (cancelCheckResult.get("QTYCHECKCANCEL") == null)
					|| !cancelCheckResult.get("QTYCHECKCANCEL")) {

				// 源单查询字段
				List<String> amountFields = SalesOrderRecPlanConst.getJoinAmountFields();
				List<String> qtyFields = SalesOrderEntryConst.getJoinQtyFields();
				List<String> totalFields = new ArrayList<>();
				totalFields.addAll(amountFields);
				totalFields.addAll(qtyFields);
				// The joined amount and quantity field names become the select list for loading
				// source orders.
				String selectStr = String.join(",", totalFields);

				// 获取源头订单信息，校验订单数量不能小于已执行量
				Set<Long> srcBillIDs = new HashSet<>(dataEntities.length);
				for (ExtendedDataEntity extend : dataEntities) {
					DynamicObject entity = extend.getDataEntity();
					Long srcBillID = entity.getLong("srcid");
					srcBillIDs.add(srcBillID);
				}
				// A single batch query fetches every source order; the map then gives
				// constant-time lookup by id.
				DynamicObject[] srcBills = BusinessDataServiceHelper.load("sm_salorder", selectStr,
						new QFilter[]{new QFilter("id", "in", srcBillIDs)});
				Map<Long, DynamicObject> srcBillMap = new HashMap<>(srcBills.length);
				for (DynamicObject srcBill : srcBills) {
					srcBillMap.put(srcBill.getLong("id"), srcBill);
				}

				// 检验修改数据订单数量是否大于已执行值
				for (ExtendedDataEntity extend : dataEntities) {
					DynamicObject entity = extend.getDataEntity();
					Long srcBillID = entity.getLong("srcid");
					DynamicObject srcBill = srcBillMap.get(srcBillID);
					checkEntryQty(extend, srcBill);
				}
			}
			// 校验价税合计不小于应收金额
			if (cancelCheckResult == null || (cancelCheckResult.get("AMOUNTCHECKCANCEL") == null)
					|| !cancelCheckResult.get("AMOUNTCHECKCANCEL")) {
				for (ExtendedDataEntity extend : dataEntities) {
					checkReceiptAmount(extend);
				}
			}
		}

	}

	/**
	 * 校验修改行的数量不小于源订单已执行数量
	 */
	private void checkEntryQty(ExtendedDataEntity extend, DynamicObject srcBill) {
		// A source order without lines leaves the bill unchecked.
		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");
		if (srcEntrys == null || srcEntrys.size() == 0) {
			return;
		}

		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = entrys.get(i);
			// 行类型控制标准为“1”时跳过
			DynamicObject linetype = billEntry.getDynamicObject("linetype");
			if (linetype != null && "1".equals(linetype.getString("controlcriterion"))) {
				continue;
			}
			// Only lines whose change type equals UPDATE exactly are compared; added or unchanged
			// lines pass.
			if (!ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("entrychangetype"))) {
				continue;
			}

			// Lines are matched by position, so this assumes the source order lists its lines in
			// the same order and has one at index i.
			DynamicObject srcEntry = srcEntrys.get(i);
			BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
			BigDecimal baseUpQty = billEntry.getBigDecimal("deliverbaseqtyup");
			// Associated and transfer-apply quantities are held against deliverbaseqtyup, while
			// purchase-joined and confirmed quantities are held against baseqty. Equal values
			// pass: baseqty 10 with cfmjoinbaseqty 10 is accepted, but 12 raises the error.
			if (srcEntry.getBigDecimal("associatedbaseqty").compareTo(baseUpQty) > 0
					|| srcEntry.getBigDecimal("basepurjoinqty").compareTo(baseQty) > 0
					|| srcEntry.getBigDecimal("transapplybaseqty").compareTo(baseUpQty) > 0
					|| srcEntry.getBigDecimal("cfmjoinbaseqty").compareTo(baseQty) > 0) {

				String tips = ResManager.loadKDString("物料明细第%s行数量必须大于订单已执行数量。", "XSalActiveValidator_3",
						"scmc-sm-opplugin", new Object[0]);
				int row = i + 1;
				this.addMessage(extend, String.format(tips, row));
			}
		}
	}

	/**
	 * 校验分录应收金额，修改分录时
	 * 
	 * @param extend
	 */
	private void checkReceiptAmount(ExtendedDataEntity extend) {

		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = entrys.get(i);
			// The change type is compared ignoring case here, unlike the quantity check.
			if (!ChangeTypeEnum.UPDATE.getValue().equalsIgnoreCase(billEntry.getString("entrychangetype"))) {
				continue;
			}
			BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
			BigDecimal arAmount = billEntry.getBigDecimal("aramount");
			// A line missing either amount is skipped rather than reported.
			if (amountAndTax == null || arAmount == null) {
				continue;
			}

			// 价税合计应该大于应收金额
			if (amountAndTax.compareTo(arAmount) < 0) {
				String tips = ResManager.loadKDString("分录第%s行价税合计小于应收金额，不能生效。", "XSalActiveValidator_7",
						"scmc-sm-opplugin", new Object[0]);
				int row = i + 1;
				this.addMessage(extend, String.format(tips, row));
			}
		}
	}

	/**
	 * 准备执行校验时所需字段
	 *
	 * @return 要校验的字段集合
	 */
	@Override
	public Set<String> preparePropertys() {
		// Adds associatedbaseqty to the parent's field set without replacing it.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("associatedbaseqty");
		return preparePropertys;
	}
}
