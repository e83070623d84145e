/*
 * Checks each sales order line against supplier direct-shipment, ordering-supplier, owner-type and
 * business-type rules. preparePropertys names the fields validate reads, so they are loaded before
 * validate runs. validate walks every bill and then every line by index. Each check runs on its
 * own, so one line can collect several error messages, each quoting a 1-based row number.
 */
package kd.scmc.sm.validator.order;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.business.helper.SalesOrgHelper;
import kd.scmc.sm.enums.OwnerTypeEnum;

public class SupplytransValidator extends AbstractValidator {

	/**
	 * 准备执行校验时所需字段
	 *
	 * @return 要校验的字段集合
	 */
	@Override
	public Set<String> preparePropertys() {
		// Falls back to a fresh set when the parent supplies none, so the adds below always have a
		// set to write into.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("org");
		preparePropertys.add("billtype");
		preparePropertys.add("entrysettleorg");
		preparePropertys.add("supplytrans");
		preparePropertys.add("purorg");
		preparePropertys.add("supplier");
		preparePropertys.add("linetype");
		preparePropertys.add("ownertype");
		preparePropertys.add("biztype");
		return preparePropertys;
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity extend : dataEntities) {
			DynamicObject bill = extend.getDataEntity();

			DynamicObject org = bill.getDynamicObject("org");
			DynamicObject bizType = bill.getDynamicObject("biztype");// 业务类型
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// 分录校验
			for (int i = 0; i < entrys.size(); ++i) {
				DynamicObject entry = entrys.get(i);
				boolean supplytrans = entry.getBoolean("supplytrans");
				// 供应商直运为是时，行类型的“是否出库”必须为是
				if (supplytrans) {
					DynamicObject lineType = entry.getDynamicObject("linetype");
					// A missing line type, or one without a storageout property, skips this rule
					// entirely rather than failing it.
					if (lineType != null && lineType.containsProperty("storageout")) {
						boolean storageOut = lineType.getBoolean("storageout");
						if (!storageOut) {
							String msg = ResManager.loadKDString(
									"物料明细第%1$s行，供应商直运为“是”时，对应行类型的“是否出库”必须为是，请维护。",
									"SupplytransValidator_0", "scmc-sm-opplugin", new Object[0]);
							// The zero-based index becomes the row number users see: entry index 0
							// is reported as row 1.
							this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
						}
					}
				}
				DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
				DynamicObject purOrg = entry.getDynamicObject("purorg");
				// 供应商直运时采购组织必填，且须为结算组织下的采购组织
				if (supplytrans) {
					if (purOrg == null) {
						String msg = ResManager.loadKDString("物料明细第%1$s行，供应商直运为“是”时，“采购组织”不能为空。",
								"SupplytransValidator_1", "scmc-sm-opplugin", new Object[0]);
						this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
					} else {
						// The org-membership check runs only when both the bill's org and the
						// line's settlement org are set; otherwise a present purchasing org is
						// accepted unchecked. Primary keys are cast to Long for
						// SalesOrgHelper.checkPurOrg.
						if (org != null && settleOrg != null) {
							if (!SalesOrgHelper.checkPurOrg((Long) org.getPkValue(), (Long) settleOrg.getPkValue(),
									(Long) purOrg.getPkValue())) {
								String msg = ResManager.loadKDString(
										"物料明细第%1$s行，供应商直运为“是”时，“采购组织”应为当前“结算组织”下的采购组织或当前销售组织（具有采购职能）。",
										"SupplytransValidator_2", "scmc-sm-opplugin", new Object[0]);
								this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
							}
						}
					}
				}
				// 采购组织有值时校验订货供应商
				DynamicObject supplier = entry.getDynamicObject("supplier");
				if (supplier != null) {
					if (purOrg != null) {
						// Replaces the line's supplier reference with a cached bd_supplier record
						// holding only the listed fields, so purchasehold and bizfunction come
						// from the supplier master.
						supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
								"bd_supplier",
								"id,number,bizfunction,purchasehold,status,enable,supplier_status");
						if (supplier.getBoolean("purchasehold")) {
							String msg = ResManager.loadKDString("物料明细第%1$s行，订货供应商“%2$s”已冻结。",
									"SupplytransValidator_3", "scmc-sm-opplugin", new Object[0]);
							this.addMessage(extend, String.format(msg, i + 1, supplier.getString("number")),
									ErrorLevel.Error);
						}
						// bizfunction is tested as text for a "1" anywhere in it; null, or a value
						// such as "2,3", raises the no-purchasing-function error.
						if (supplier.getString("bizfunction") == null
								|| !supplier.getString("bizfunction").contains("1")) {
							String msg = ResManager.loadKDString("物料明细第%1$s行，订货供应商“%2$s”没有采购职能。",
									"SupplytransValidator_4", "scmc-sm-opplugin", new Object[0]);
							this.addMessage(extend, String.format(msg, i + 1, supplier.getString("number")),
									ErrorLevel.Error);
						}
					}
				}
				// 供应商有值但是采购组织没有值
				if (supplier != null && purOrg == null) {
					String msg = ResManager.loadKDString("物料明细第%1$s行，采购组织为空，订货供应商必须为空。",
							"SupplytransValidator_5", "scmc-sm-opplugin", new Object[0]);
					this.addMessage(extend, String.format(msg, i + 1, supplier.getString("number")),
							ErrorLevel.Error);
				}
				// 供应商直运为是时，货主类型应该为核算组织
				String ownerType = entry.getString("ownertype");
				// A null or any non-ORG owner type on a direct-shipment line fails this rule.
				if (supplytrans && !OwnerTypeEnum.ORG.getValue().equals(ownerType)) {
					String msg = ResManager.loadKDString("物料明细第%1$s行，供应商直运为“是”时，货主类型必须为“核算组织”，请维护。",
							"SupplytransValidator_6", "scmc-sm-opplugin", new Object[0]);
					this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
				}
				// VMI销售不是供应商：报错。
				if ("240".equals(bizType.getString("number"))) {
					if (!OwnerTypeEnum.SUPPLIER.getValue().equals(ownerType)) {
						String msg = ResManager.loadKDString("物料明细第%1$s行，业务类型为“VMI销售”时，货主类型必须为供应商，请维护。",
								"SupplytransValidator_7", "scmc-sm-opplugin", new Object[0]);
						this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
					}
				}
			}
		}
	}
}
