/*
 * Compares each row's base quantity with the minimum order base quantity held on the row's
 * material, and reports the row number and the minimum. Rows are checked one by one, so two rows
 * of the same material are not added together.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 最小订货量校验: a row's base quantity must not be below the minimum order base quantity
 * ("minorderbaseqty") of its material. A minimum of zero means no minimum.
 */
public class MinOrderQtyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject material = entry.getDynamicObject("material");
                // A row with no material has no minimum to apply and is skipped.
                if (material == null) {
                    continue;
                }
                BigDecimal minQty = material.getBigDecimal("minorderbaseqty");
                // An equal quantity passes. With a minimum of 10, a quantity of 9.5 fails and 10
                // passes; a zero or negative minimum turns the check off.
                if (minQty.signum() > 0 && entry.getBigDecimal("baseqty").compareTo(minQty) < 0) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，基本数量不能小于物料的最小订货基本数量%2$s。", "MinOrderQtyValidator_0", "scmc-sm-opplugin");
                    // The minimum is shown without trailing zeros or an exponent, so 10.000 prints
                    // as 10 rather than 1E+1.
                    this.addMessage(extend, String.format(msg, i + 1, minQty.stripTrailingZeros().toPlainString()), ErrorLevel.Error);
                }
            }
        }
    }
}
