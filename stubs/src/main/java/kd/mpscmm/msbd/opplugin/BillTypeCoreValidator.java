// Stand-in for the bill-type validator of the shared supply-chain module: the bill type (billtype)
// must be filled.
package kd.mpscmm.msbd.opplugin;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BillTypeCoreValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("billtype");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            if (data.getDataEntity().get("billtype") == null) {
                this.addErrorMessage(data, ResManager.loadKDString("请填写“单据类型”。",
                        "BillTypeCoreValidator_0", "scmc-sm-opplugin"));
            }
        }
    }
}
