// Stand-in for the change-model validator of the shared supply-chain module: a sales order under
// change (changestatus "B") cannot be saved unless it is a virtual bill (isvirtualbill).
package kd.mpscmm.msbd.changemodel.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SrcBillSaveChangeStatusValidator extends AbstractValidator {

    private static final String CHANGING = "B";

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("changestatus");
        fields.add("isvirtualbill");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (CHANGING.equals(bill.getString("changestatus")) && !bill.getBoolean("isvirtualbill")) {
                this.addErrorMessage(data, ResManager.loadKDString("单据正在变更中，不允许保存。",
                        "SrcBillSaveChangeStatusValidator_0", "scmc-sm-opplugin"));
            }
        }
    }
}
