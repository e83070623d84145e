/*
 * Declares the two row fields it reads through preparePropertys, then walks each bill's rows. It
 * reports every kit parent or kit child row whose kit quantity is zero or negative. Non-kit rows
 * are ignored whatever their kit quantity.
 */
package kd.scmc.sm.validator.tpl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件数量校验: every kit row (parent or child) must carry a positive kit quantity.
 */
public class KitSalesKitQtyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Adds to the inherited set rather than replacing it, so the fields the base class asks
        // for stay requested alongside producttype and kitqty.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("producttype");
        preparePropertys.add("kitqty");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                String productType = entry.getString("producttype");
                // A row counts as a kit row when its product type equals either the parent value
                // or the child value of ProductTypeEnum.
                boolean isKit = ProductTypeEnum.KITPARENT.getValue().equals(productType) || ProductTypeEnum.KITCHILD.getValue().equals(productType);
                // signum() <= 0 rejects zero and negatives alike, while 0.001 passes.
                if (isKit && entry.getBigDecimal("kitqty").signum() <= 0) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行为套件行，“套件数量”必须大于0。", "KitSalesKitQtyValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }
}
