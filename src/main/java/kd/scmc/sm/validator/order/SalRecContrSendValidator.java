/*
 * For each bill that has no receipt dimension, checks that no control step from a fixed list
 * appears on more than one receipt plan row, and reports at most one error per bill.
 * preparePropertys asks for the receipt dimension, the plan entry and its control step field so
 * that validate can read them.
 */
package kd.scmc.sm.validator.order;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.util.CommonUtils;

/**
 *  未按收款维度管理收款计划时，收款计划行的控制环节不允许重复
 */
public class SalRecContrSendValidator extends AbstractValidator {

    /**
     * Only control step values in this list are checked for repeats. Any other value, including an
     * empty one, may appear on several rows.
     */
    public static final List<String> VALIDATOR_CONSTR_SEND = Arrays
            .asList("sm_salorder", "sm_delivernotice", "im_saloutbill", "om_mftorder", "pom_mftorder");

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject entity = extend.getDataEntity();
            DynamicObject recDimension = entity.getDynamicObject("recdimension");
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("recplanentry");
            // Bills whose plan entry CommonUtils treats as null are skipped, and so are bills that
            // have a receipt dimension set.
            if (CommonUtils.isNull(entry) ||!CommonUtils.isNull(recDimension)) {
                continue;
            }

            Set<String> constrSendSet = new HashSet<>(8);
            for (DynamicObject row : entry) {
                String constrSend = row.getString("r_controlsend");
                // Set.add returns false for a value already seen, so the error fires on its second
                // occurrence. For example, rows sm_salorder, im_saloutbill, sm_salorder are
                // flagged at the third row, and the break then ends the scan for that bill.
                if (!VALIDATOR_CONSTR_SEND.contains(constrSend) || constrSendSet.add(constrSend)) {
                    continue;
                }

                addMessage(extend, ResManager.loadKDString("收款计划行的“控制环节”重复，请检查。", "SM-W-401437", "scmc-sm-opplugin", new Object[0]), ErrorLevel.Error);

                break;
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("recdimension");
        propertys.add("recplanentry");
        propertys.add("r_controlsend");
        return propertys;
    }
}
