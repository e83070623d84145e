/*
 * Walks every bill in the validation batch and raises one error, naming the customer's number,
 * when the bill's customer has the blockedorder flag set.
 */
package kd.scmc.sm.validator.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 锁定订单校验: the bill's customer must not be blocked for orders ("blockedorder").
 */
public class BlockedOrderValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject customer = extend.getDataEntity().getDynamicObject("customer");
            // A bill with no customer passes; only the flag on the referenced customer is read.
            if (customer != null && customer.getBoolean("blockedorder")) {
                String msg = ResManager.loadKDString("客户“%1$s”已锁定订单，不能提交。", "BlockedOrderValidator_0", "scmc-sm-opplugin");
                // The localized text is a format pattern whose %1$s slot receives the customer
                // number; the error is attached to this bill's entity alone.
                this.addMessage(extend, String.format(msg, customer.getString("number")), ErrorLevel.Error);
            }
        }
    }
}
