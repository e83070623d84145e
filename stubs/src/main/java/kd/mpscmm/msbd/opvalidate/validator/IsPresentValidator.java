// Stand-in for the free-gift validator of the shared supply-chain module: a free-gift row
// (ispresent true) must have a tax-inclusive amount (amountandtax) of zero.
package kd.mpscmm.msbd.opvalidate.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Checks each "billentry" row of every bill; a row with ispresent true and a nonzero amountandtax
 * adds an error naming its 1-based row number.
 */
public class IsPresentValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("ispresent");
        fields.add("amountandtax");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (entry.getBoolean("ispresent") && entry.getBigDecimal("amountandtax").signum() != 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("物料明细第%1$s行为赠品，价税合计必须为0。",
                            "IsPresentValidator_0", "scmc-sm-opplugin"), i + 1));
                }
            }
        }
    }
}
