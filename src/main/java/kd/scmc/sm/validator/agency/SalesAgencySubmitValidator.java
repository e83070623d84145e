/*
 * Checks sales agency bills on submit by comparing the book date with the business date, unless
 * the sales parameter ties them together; each failing bill gets one error.
 */
package kd.scmc.sm.validator.agency;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.business.helper.SystemCallParamHelper;

/**
 * 销售代理提交校验: when both are filled, the book date must not be before the business date. When the
 * parameter ties book date to business date, the operation overwrites it, so nothing is checked.
 */
public class SalesAgencySubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// The parameter is read once per validate call, so it applies to the whole batch of bills.
		if (SystemCallParamHelper.isBookDateEqBizDate()) {
			return;
		}
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();
			Date bizDate = bill.getDate("bizdate");
			Date bookDate = bill.getDate("bookdate");
			// Same-day dates pass because only a strictly earlier book date fails.
			if (bizDate != null && bookDate != null && bookDate.before(bizDate)) {
				String msg = ResManager.loadKDString("“记账日期”不能早于“业务日期”。", "SalesAgencySubmitValidator_0", "scmc-sm-opplugin");
				this.addMessage(extend, msg, ErrorLevel.Error);
			}
		}
	}
}
