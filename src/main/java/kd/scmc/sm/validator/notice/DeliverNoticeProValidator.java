/*
 * Checks bills whose business type number is 405, row by row over the billentry rows, and reports
 * each rule a row breaks as an error on that bill. preparePropertys asks the platform to load the
 * business type, owner type, material and product type fields these checks read, and validate then
 * walks every bill in dataEntities. A row is flagged if its material's master record allows
 * neither production nor outsourcing, if its owner type is not the organization value, or if a
 * non-empty product type is not standard. One row can raise all three messages.
 */
package kd.scmc.sm.validator.notice;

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
import kd.scmc.pms.utils.CommonUtils;
import kd.scmc.sm.enums.OwnerTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;

public class DeliverNoticeProValidator extends AbstractValidator {
    private static final String BIZTYPE_PRO_NUMBER = "405";

    /**
     * Starts from the base class's field set and makes a new empty set when CommonUtils reports
     * that set as null, so the added field keys always have somewhere to go.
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
            // Only bills with at least one entry row and a business type numbered 405 are checked,
            // and every other bill passes. entry.size() is read before bizType is tested, so the
            // billentry collection is assumed to be present.
            if (entry.size() > 0 && bizType != null && BIZTYPE_PRO_NUMBER.equals(bizType.getString("number"))) {
                // i keeps the zero-based row position next to the iterator and is advanced in the
                // for header, so messages show i + 1: the third row is reported as row 3.
                int i = 0;

                for (Iterator<DynamicObject> rowIterator = entry.iterator(); rowIterator.hasNext(); ++i) {
                    DynamicObject row = rowIterator.next();
                    if (row.getDynamicObject("material") != null) {
                        DynamicObject masterMaterial = row.getDynamicObject("material").getDynamicObject("masterid");

                        // Rows with no material, or whose material has no master record, skip the
                        // production check but still go through the owner type and product type
                        // checks below.
                        if (masterMaterial != null) {
                            boolean enableProduct = masterMaterial.getBoolean("enableproduct");
                            boolean enableOutsource = masterMaterial.getBoolean("enableoutsource");
                            if (!enableProduct && !enableOutsource) {
                                this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行“物料”需为可委外或可生产物料。", "MaterialTypeValidator_2", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                            }
                        }
                    }

                    // Any owner type other than the organization enum value, including an empty
                    // one, is reported for this row.
                    if (!OwnerTypeEnum.ORG.getValue().equals(row.getString("ownertype"))) {
                        this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行“货主类型”需为核算组织。", "MaterialTypeValidator_3", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    }

                    String productType = row.getString("producttype");
                    // A blank product type is accepted. Otherwise the comparison ignores case, so
                    // a value that differs from the standard value only in letter case also
                    // passes.
                    if (!CommonUtils.isNull(productType) && !ProductTypeEnum.STANDARD.getValue().equalsIgnoreCase(productType)) {
                        this.addMessage(extend, String.format(ResManager.loadKDString("物料明细第%1$s行，“业务类型”为受托生产时“产品类别”需为标准产品。", "MaterialTypeValidator_4", "scmc-sm-opplugin", new Object[0]), i + 1), ErrorLevel.Error);
                    }
                }
            }
        }

    }
}
