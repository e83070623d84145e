/*
 * Validates bills whose business type number is 405 against three row rules and adds an error to
 * the bill for each rule a row breaks. preparePropertys first adds biztype, ownertype, material
 * and producttype to the fields the platform loads. validate then visits every bill in
 * dataEntities and checks every billentry row: the material master must allow production or
 * outsourcing, the owner type must be the organization value, and any non-empty product type must
 * be standard.
 */
package kd.scmc.sm.validator.order;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;

public class SalOrderProValidator extends AbstractValidator {
    private static final String BIZTYPE_PRO_NUMBER = "405";

    /**
     * If the base class gives back a set that CommonUtils treats as null, a fresh set is used so
     * the four keys are still returned.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> prepareProperties = super.preparePropertys();
        if (CommonUtils.isNull(prepareProperties)) {
            prepareProperties = new HashSet<>();
        }
        prepareProperties.add("biztype");
        prepareProperties.add("ownertype");
        prepareProperties.add("material");
        prepareProperties.add("producttype");
        return prepareProperties;

    }

    @Override
    public void validate() {
        Iterator<ExtendedDataEntity> extendIterator = Arrays.asList(this.dataEntities).iterator();

        while (extendIterator.hasNext()) {
            ExtendedDataEntity extend = extendIterator.next();
            DynamicObject entity = extend.getDataEntity();
            DynamicObject bizType = entity.getDynamicObject("biztype");
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
            // Bills without entry rows, without a business type, or with any other business type
            // number are skipped. The entry collection is read before bizType is tested for null.
            if (entry.size() > 0 && bizType != null && BIZTYPE_PRO_NUMBER.equals(bizType.getString("number"))) {
                // Row counter kept next to the iterator and advanced in the for header; it is
                // shown one-based, so index 0 appears as row 1.
                int i = 0;

                for (Iterator<DynamicObject> rowIterator = entry.iterator(); rowIterator.hasNext(); ++i) {
                    DynamicObject row = rowIterator.next();
                    if (row.getDynamicObject("material") != null) {
                        DynamicObject masterMaterial = row.getDynamicObject("material").getDynamicObject("masterid");

                        // When the material or its master record is absent, only this check is
                        // skipped and the row still goes through the next two checks.
                        if (masterMaterial != null) {
                            boolean enableProduct = masterMaterial.getBoolean("enableproduct");
                            boolean enableOutsource = masterMaterial.getBoolean("enableoutsource");
                            if (!enableProduct && !enableOutsource) {
                                this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行“物料”需为可委外或可生产物料。", "MaterialTypeValidator_2", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            }
                        }
                    }

                    // Also fires when the owner type is empty, because only an exact match to the
                    // organization value passes.
                    if (!OwnerTypeEnum.ORG.getValue().equals(row.getString("ownertype"))) {
                        this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行“货主类型”需为核算组织。", "MaterialTypeValidator_3", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    }

                    String productType = row.getString("producttype");
                    // Empty product types pass, and the comparison with the standard value ignores
                    // letter case.
                    if (!CommonUtils.isNull(productType) && !ProductTypeEnum.STANDARD.getValue().equalsIgnoreCase(productType)) {
                        this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行，“业务类型”为受托生产时“产品类别”需为标准产品。", "MaterialTypeValidator_4", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    }
                }
            }
        }

    }
}
