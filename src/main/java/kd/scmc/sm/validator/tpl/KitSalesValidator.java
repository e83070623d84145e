/*
 * Collects the kitpid values of all kit parent rows in each bill, then reports each kit child row
 * whose kitpid is not among them. Parents are matched only within the same bill.
 */
package kd.scmc.sm.validator.tpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.scmc.sm.enums.ProductTypeEnum;

/**
 * 套件校验: a kit child row must point through "kitpid" at a kit parent row of the same bill (a
 * parent row carries its own kitpid, see OrderKitSalesOp).
 */
public class KitSalesValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            Set<Long> parentPids = new HashSet<>();
            for (DynamicObject entry : entrys) {
                // A parent whose kitpid is 0 is not registered, so a child whose kitpid is 0 is
                // always reported, even when a parent row exists.
                if (ProductTypeEnum.KITPARENT.getValue().equals(entry.getString("producttype")) && entry.getLong("kitpid") != 0L) {
                    parentPids.add(entry.getLong("kitpid"));
                }
            }
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                // Only child rows are judged here; a parent without children, or a standard row,
                // never causes an error. Row numbers in the message are one-based.
                if (ProductTypeEnum.KITCHILD.getValue().equals(entry.getString("producttype")) && !parentPids.contains(entry.getLong("kitpid"))) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行为套件子件，但单据中没有对应的套件父件。", "KitSalesValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1), ErrorLevel.Error);
                }
            }
        }
    }
}
