/*
 * Checks bills against the source sales orders they point to through "srcid" before they take
 * effect. Extension plugins registered under a case key can switch off the quantity check, the
 * amount check or both. Only the last plugin result counts, and a plugin failure stops validation
 * with a business exception. The quantity check loads all source orders in one query, then
 * compares each updated entry with the quantities its source entry has already executed. The
 * amount check compares each updated row's tax-inclusive amount with its receivable amount.
 * Failures become validation messages on the bill, not exceptions.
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

public class XSalActiveValidator extends AbstractValidator {
	
	private static final Log LOG = LogFactory.getLog(XSalActiveValidator.class);

	@Override
	public void validate() {
	    // The span is opened with try-with-resources, so it is closed even when the plugin failure
	    // below is rethrown.
	    try (TraceSpan span = Tracer.create("XSalActiveValidator", "validate")) {   
        	Map<String, Boolean> cancelResult = null;
        	try {
        		PluginProxy<IXSalOrderCasePlugin> pluginProxy = PluginProxy.create(null, IXSalOrderCasePlugin.class, "SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK", null);
        		// Only the last element of the returned list is used, so a later plugin's answer
        		// replaces the answers of earlier ones.
        		List<Map<String, Boolean>> cancelResults = pluginProxy.callReplace(plugin -> plugin.cancelCheck());
        		if(cancelResults != null && cancelResults.size() > 0) {
        			cancelResult = cancelResults.get(cancelResults.size() - 1);
        		}
        	} catch (Exception ex) {
        		String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查。",
        				"BillTplHelper_0", "scmc-sm-business", new Object[] {});
        		msg = String.format(msg, "SCMC_SM_XSSALORDERBILL_ACTIVE_CANCELCHECK");
        		// The exception text is appended to the message, which is logged and then thrown,
        		// so a broken plugin stops validation instead of silently running or skipping the
        		// checks.
        		String msgTotal = new StringBuilder(msg).append(ex).toString();
        		LOG.info(msgTotal);
        		throw new KDBizException(msgTotal);
        	}
        	// The quantity check is skipped only when QTYCHECKCANCEL is explicitly true. A missing
        	// map, a missing key or false all keep it. For example, {QTYCHECKCANCEL=true} skips
        	// this block, but the amount check below still runs unless AMOUNTCHECKCANCEL is also
        	// true.
        	if(cancelResult == null || cancelResult.get("QTYCHECKCANCEL") == null || !cancelResult.get("QTYCHECKCANCEL")) {
        		List<String> amountFields = SalesOrderRecPlanConst.getJoinAmountFields();
        		List<String> qtyFields = SalesOrderEntryConst.getJoinQtyFields();
        		List<String> totalFields = new ArrayList<>();
        		totalFields.addAll(amountFields);
        		totalFields.addAll(qtyFields);
        		String selectStr = String.join(",", totalFields);
        		
        		// The set removes duplicate ids, so several bills sharing one source order add a
        		// single id to the query.
        		Set<Long> srcBillIDs = new HashSet<>(dataEntities.length);
        		for (ExtendedDataEntity extend : dataEntities) {
        			DynamicObject entity = extend.getDataEntity();
        			Long srcBillID = entity.getLong("srcid");
        			srcBillIDs.add(srcBillID);
        		}
        		// One load covers every bill's source order instead of one query per bill.
        		DynamicObject[] srcBills = BusinessDataServiceHelper.load("sm_salorder", selectStr, new QFilter[] {new QFilter("id", "in", srcBillIDs) });
        		Map<Long, DynamicObject> srcBillMap = new HashMap<>(srcBills != null ? srcBills.length : 16);
        		if (srcBills != null) {
        			for (DynamicObject srcBill : srcBills)
        				srcBillMap.put(srcBill.getLong("id"), srcBill);
        		}
        		for (ExtendedDataEntity extend : dataEntities) {
        			DynamicObject entity = extend.getDataEntity();
        			Long srcBillID = entity.getLong("srcid");
        			DynamicObject srcBill = srcBillMap.get(srcBillID);
        			checkEntryQty(extend, srcBill);
        		}
        	}
	        if(cancelResult == null || cancelResult.get("AMOUNTCHECKCANCEL") == null || !cancelResult.get("AMOUNTCHECKCANCEL")) {
	        	for (ExtendedDataEntity extend : dataEntities) {
	        		checkReceiptAmount(extend);
	        	}
        	}
	    }
	}
	
	/**
	 * Matches this bill's entries to source entries by comparing srcbillentryid with the source
	 * entry's primary key. A source order without entries gives one message for the bill and
	 * nothing else. A row is skipped when its line type has controlcriterion "1", its change type
	 * is not UPDATE, it has no source entry id, or no source entry matches.
	 */
	private void checkEntryQty(ExtendedDataEntity extend, DynamicObject srcBill) {
		DynamicObjectCollection srcEntrys = srcBill.getDynamicObjectCollection("billentry");
		if (srcEntrys == null || srcEntrys.size() == 0) {
			addMessage(extend, ResManager.loadKDString("源订单不存在物料明细，无法生效。", "XSalActiveValidator_2", "scmc-sm-opplugin", new Object[0]));
			return;
		}
		Map<Long, DynamicObject> srcEntryMap = new HashMap<>();
		for (DynamicObject srcEntry : srcEntrys)
			srcEntryMap.put((Long) srcEntry.getPkValue(), srcEntry);
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = entrys.get(i);
			DynamicObject linetype = billEntry.getDynamicObject("linetype");
			if (linetype != null && "1".equals(linetype.getString("controlcriterion")))
				continue;
			if (!ChangeTypeEnum.UPDATE.getValue().equals(billEntry.getString("entrychangetype")))
				continue;
			Long srcBillEntryId = billEntry.getLong("srcbillentryid");
			if (srcBillEntryId == null)
				continue;
			DynamicObject srcEntry = srcEntryMap.get(srcBillEntryId);
			if (srcEntry == null)
				continue;
			BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
			BigDecimal baseUpQty = billEntry.getBigDecimal("deliverbaseqtyup");
			// The row fails when any executed quantity on the source entry exceeds the new value.
			// The associated and transfer-apply quantities are compared with deliverbaseqtyup, the
			// other three with baseqty. For example, baseqty 10 with cfmjoinbaseqty 12 fails; 10
			// with 10 passes.
			if (srcEntry.getBigDecimal("associatedbaseqty").compareTo(baseUpQty) > 0
					|| srcEntry.getBigDecimal("basepurjoinqty").compareTo(baseQty) > 0
					|| srcEntry.getBigDecimal("transapplybaseqty").compareTo(baseUpQty) > 0
					|| srcEntry.getBigDecimal("cfmjoinbaseqty").compareTo(baseQty) > 0
					|| srcEntry.getBigDecimal("associatedprobaseqty").compareTo(baseQty) > 0) {
				// The index is zero-based, so one is added to show the row number the user sees.
				int row = i + 1;
				addMessage(extend,
						String.format(ResManager.loadKDString("物料明细第%s行数量必须大于订单已执行数量。",
								"XSalActiveValidator_3", "scmc-sm-opplugin", new Object[0]),
								row));
			}
		}
	}
	
	/**
	 * Checks only rows whose change type is UPDATE, compared here without regard to case. A row is
	 * flagged when amountandtax is below aramount, for example 100 against 120. Equal amounts
	 * pass, and a null on either side skips the row.
	 */
	private void checkReceiptAmount(ExtendedDataEntity extend) {
		DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject billEntry = entrys.get(i);
			if (!ChangeTypeEnum.UPDATE.getValue().equalsIgnoreCase(billEntry.getString("entrychangetype")))
				continue;
			BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
			BigDecimal arAmount = billEntry.getBigDecimal("aramount");
			if (amountAndTax == null || arAmount == null || amountAndTax.compareTo(arAmount) >= 0)
				continue;
			int row = i + 1;
			String tips = String.format(
					ResManager.loadKDString("分录第%s行价税合计小于应收金额，不能生效。", "XSalActiveValidator_7",
							"scmc-sm-opplugin", new Object[0]),
					row);
			addMessage(extend, tips);
		}
	}

	/**
	 * Adds two source quantity fields to the properties the framework loads for this validation.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("associatedbaseqty");
		preparePropertys.add("associatedprobaseqty");
		return preparePropertys;
	}
	
}
