/*
 * For each row that has a configured code, compares the material recorded on that code with the
 * row's material master by primary key. On any mismatch it reports the row and the code's number.
 * Rows without a configured code are not checked.
 */
package kd.scmc.sm.validator.tpl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 配置号校验: a filled configured code must belong to the row's material (its "material" is the
 * row's material master).
 */
public class ConfiguredCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject configuredCode = entry.getDynamicObject("configuredcode");
                if (configuredCode == null) {
                    continue;
                }
                // The code's own material is the reference, and it is checked against
                // materialmasterid only; the row's material field is not consulted.
                DynamicObject codeMaterial = configuredCode.getDynamicObject("material");
                DynamicObject masterMaterial = entry.getDynamicObject("materialmasterid");
                // A missing material on either side counts as a mismatch, so a code with no
                // material fails, and so does a row with a code but no material master.
                // Objects.equals keeps the key comparison null-tolerant.
                if (codeMaterial == null || masterMaterial == null || !Objects.equals(codeMaterial.getPkValue(), masterMaterial.getPkValue())) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，配置号“%2$s”不属于该行物料。", "ConfiguredCodeValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1, configuredCode.getString("number")), ErrorLevel.Error);
                }
            }
        }
    }
}
