/*
 * For each bill that has both an operator and an operator group, asks the store whether the group
 * record lists that operator in its entry rows. It issues one existence query per bill and reports
 * the operator and group names when the operator is not listed.
 */
package kd.scmc.sm.validator.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务组隔离校验: when both are filled, the bill's operator must be one of the operators listed in
 * the entry ("entryentity") of its operator group record ("bd_operatorgroup").
 */
public class OperatorGroupIsolateValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObject operator = bill.getDynamicObject("operator");
            DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
            // If either field is empty, no isolation rule applies and no query is made.
            if (operator == null || operatorGroup == null) {
                continue;
            }
            // Both conditions go into one filter on the same record, so a match needs that group
            // id and an entry row holding that operator id. An operator listed only in another
            // group still fails.
            QFilter filter = new QFilter("id", "=", operatorGroup.getPkValue())
                    .and(new QFilter("entryentity.operator.id", "=", operator.getPkValue()));
            if (!QueryServiceHelper.exists("bd_operatorgroup", filter.toArray())) {
                String msg = ResManager.loadKDString("业务员“%1$s”不属于业务组“%2$s”。", "OperatorGroupIsolateValidator_0", "scmc-sm-opplugin");
                this.addMessage(extend, String.format(msg, operator.getString("name"), operatorGroup.getString("name")), ErrorLevel.Error);
            }
        }
    }
}
