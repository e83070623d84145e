/*
 * Walks every bill in the batch and raises one error per bill whose customer has the
 * blockedshipment flag set, quoting the customer's number.
 */
package kd.scmc.sm.validator.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 锁定出库校验: the bill's customer must not be blocked for shipment ("blockedshipment").
 */
public class BlockedShipmentValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject customer = extend.getDataEntity().getDynamicObject("customer");
            // An empty customer field lets the bill through, and so does a customer whose flag is
            // false.
            if (customer != null && customer.getBoolean("blockedshipment")) {
                String msg = ResManager.loadKDString("客户“%1$s”已锁定出库，不能提交。", "BlockedShipmentValidator_0", "scmc-sm-opplugin");
                // The error goes on this bill's extended entity, so it is reported against that
                // bill only; other bills in the batch can still pass.
                this.addMessage(extend, String.format(msg, customer.getString("number")), ErrorLevel.Error);
            }
        }
    }
}
