/*
 * Checks each row's discount rate against its discount type and gives one error per offending row,
 * naming its one-based position. The two rules are computed as separate booleans, and either one
 * triggers the same message.
 */
package kd.scmc.sm.validator.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 折扣方式校验: the row's discount rate must fit its discount type. Type "A" (rate, %) needs a rate
 * from 0 to 100; no type (empty or "NULL") needs a rate of 0. Other types are not checked.
 */
public class DiscountTypeValidator extends AbstractValidator {
    /**
     * Upper bound for a rate-type discount; it is compared with compareTo, so scale does not
     * matter (100.00 counts as 100).
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String type = entry.getString("discounttype");
                BigDecimal rate = entry.getBigDecimal("discountrate");
                // Both bounds are inclusive. For type A, a rate of 0 or 100 passes, while 100.5 or
                // -1 fails.
                boolean badRate = "A".equals(type) && (rate.signum() < 0 || rate.compareTo(HUNDRED) > 0);
                // An empty type or the literal "NULL" allows only a zero rate: 5 fails, and 0.00
                // passes because signum ignores scale.
                boolean badNone = (StringUtils.isEmpty(type) || "NULL".equals(type)) && rate.signum() != 0;
                if (badRate || badNone) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，折扣率与折扣方式不符：折扣方式为折扣率时须在0到100之间，无折扣时须为0。", "DiscountTypeValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }
}
