/*
 * Works in two passes per bill. The first pass indexes kit parent rows by their kitpid. The second
 * checks every kit child whose kitpid finds a parent, comparing owner type as a string and owner
 * by primary key. Each mismatching child gets one error naming its one-based row.
 */
package kd.scmc.sm.validator.tpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件货主校验: a kit child row must have the owner type and owner of its kit parent row (found by
 * kitpid). Children without a parent in the bill are left to KitSalesValidator.
 */
public class KitSalesOwnerValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            // Keyed by kitpid. If two parent rows share a kitpid, the later one replaces the
            // earlier, so children are compared against the later row.
            Map<Long, DynamicObject> parents = new HashMap<>();
            for (DynamicObject entry : entrys) {
                if (ProductTypeEnum.KITPARENT.getValue().equals(entry.getString("producttype"))) {
                    parents.put(entry.getLong("kitpid"), entry);
                }
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject parent = parents.get(entry.getLong("kitpid"));
                // The map lookup runs before the type test, so a parent row finds itself in the
                // map and is then dropped by the child-type test.
                if (parent == null || !ProductTypeEnum.KITCHILD.getValue().equals(entry.getString("producttype"))) {
                    continue;
                }
                // Both parts must agree: the same owner type with owners 5 and 6 fails, and two
                // empty owners compare equal (null to null).
                if (!Objects.equals(parent.getString("ownertype"), entry.getString("ownertype"))
                        || !Objects.equals(ownerId(parent), ownerId(entry))) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，套件子件的货主类型和货主必须与套件父件一致。", "KitSalesOwnerValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Reduces an owner reference to its primary key, or to null when no owner is set, so owners
     * are compared by key.
     */
    private Object ownerId(DynamicObject entry) {
        DynamicObject owner = entry.getDynamicObject("owner");
        return owner == null ? null : owner.getPkValue();
    }
}
