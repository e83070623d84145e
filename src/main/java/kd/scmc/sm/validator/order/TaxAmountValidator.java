/*
 * For each bill marked istax, flags every line whose taxamount is negative or larger than that
 * line's amountandtax. Bills with no lines, and bills not marked istax, produce no messages.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class TaxAmountValidator extends AbstractValidator {
	@Override
	public void validate() {

		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			boolean isTax = bill.getBoolean("istax");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			// A null or empty entry collection skips the bill.
			if (entrys == null || entrys.size() <= 0) {
				continue;
			}
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				BigDecimal taxAmount = entry.getBigDecimal("taxamount");
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				// With istax true, taxamount 13 against amountandtax 113 passes, while 120 against
				// 113 or -1 fails; both bounds are inclusive.
				boolean taxAmountCheck = isTax && (taxAmount.compareTo(amountAndTax) > 0
						|| taxAmount.compareTo(BigDecimal.ZERO) < 0);
				if (!taxAmountCheck) {
					continue;
				}
				// The message carries no row number, so two failing lines add two identical
				// errors.
				this.addMessage(data, ResManager.loadKDString("税额应大于等于0且小于等于价税合计。", "SM-E-157704", "scmc-sm-opplugin", new Object[0]),
						ErrorLevel.Error);
			}

		}
	}
}
