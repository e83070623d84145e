/*
 * Applies only to bills whose business type has domain "6". For those bills it reports every row
 * whose owner type is not supplier or whose owner is empty, with one error per row.
 */
package kd.scmc.sm.validator.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.enums.OwnerTypeEnum;

/**
 * VMI货主校验: when the business type domain is "6" (VMI), every row's owner type must be supplier
 * and its owner must be filled.
 */
public class VMIOwnerValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObject bizType = bill.getDynamicObject("biztype");
            //6、VMI业务
            if (bizType == null || !"6".equals(bizType.getString("domain"))) {
                // A bill with no business type is treated as not VMI and is skipped entirely.
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // Either failure gives the same message: a supplier type with no owner fails, and
                // so does an owner filled under any other type.
                if (!OwnerTypeEnum.SUPPLIER.getValue().equals(entry.getString("ownertype")) || entry.getDynamicObject("owner") == null) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，业务类型领域为VMI时，货主类型必须为供应商且货主不能为空。", "VMIOwnerValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }
}
