/*
 * Declares qty and baseqty for loading, then walks the billentry rows of every bill and adds one
 * error per failing row, numbered from 1.
 */
package kd.scmc.sm.validator.order;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 基本数量校验: a row with a positive quantity must have a positive base quantity.
 */
public class BaseQtyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds the two row fields validate reads to those the operation loads.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("qty");
        preparePropertys.add("baseqty");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // A zero or negative qty skips the check, so qty -2 with baseqty -2 passes, while
                // qty 5 with baseqty 0 fails.
                if (entry.getBigDecimal("qty").signum() > 0 && entry.getBigDecimal("baseqty").signum() <= 0) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，数量大于0时“基本数量”必须大于0。", "BaseQtyValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }
}
