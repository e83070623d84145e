/*
 * Rejects bills that set a receipt dimension while any entry row has the kit parent product type,
 * adding one message to each such bill.
 */
package kd.scmc.sm.validator.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * @description: 套件销售暂不支持按收款维度管理收款计划。
 */
public class OrderKitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The message is loaded once, before the loop, and reused for every bill.
        String msg = ResManager.loadKDString("套件销售暂不支持按收款维度管理收款计划。", "OrderKitValidator_1", "scmc-sm-opplugin", new Object[0]);
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            DynamicObject recDimension = entity.getDynamicObject("recdimension");
            // Bills with no receipt dimension are not checked at all.
            if (recDimension != null) {
                DynamicObjectCollection entrys = entity.getDynamicObjectCollection("billentry");
                for (int i = 0; i < entrys.size(); ++i) {
                    if (ProductTypeEnum.KITPARENT.getValue().equals(entrys.get(i).getString("producttype"))) {
                        addMessage(extend, msg);
                        // Stops at the first kit parent row, so a bill with several kit parent
                        // rows still gets a single message.
                        break;
                    }
                }
            }
        }
    }
}
