/*
 * Rejects sales rows whose material master is banned for the bill's sales org and customer. For
 * each bill it runs one query against sm_cansalecontrol filtered by both, then collects the banned
 * material ids into a set. It then walks the billentry rows and reports each banned row by its
 * one-based position and its material number.
 */
package kd.scmc.sm.validator.order;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 禁售管控: a row's material (master) must not be under a sale-ban record ("sm_cansalecontrol")
 * of the bill's sales org and customer.
 */
public class CanSaleControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject customer = bill.getDynamicObject("customer");
            // Both org and customer form the query filter, so a bill missing either one is skipped
            // without querying.
            if (org == null || customer == null) {
                continue;
            }
            QFilter filter = new QFilter("org.id", "=", org.getPkValue()).and(new QFilter("customer.id", "=", customer.getPkValue()));
            // Rebuilt for each bill because the banned list depends on that bill's org and
            // customer; the set gives fast row lookups and absorbs duplicate ban records.
            Set<Long> banned = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("sm_cansalecontrol", "material.id as materialid", filter.toArray())) {
                banned.add(row.getLong("materialid"));
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject material = entrys.get(i).getDynamicObject("materialmasterid");
                // Rows without a material master pass. With M2 banned, a bill whose rows 1 and 3
                // carry M2 gets two errors, for rows 1 and 3.
                if (material != null && banned.contains(material.getPkValue())) {
                    String msg = ResManager.loadKDString("物料明细第%1$s行，物料“%2$s”对当前客户禁售。", "CanSaleControlValidator_0", "scmc-sm-opplugin");
                    this.addMessage(extend, String.format(msg, i + 1, material.getString("number")), ErrorLevel.Error);
                }
            }
        }
    }
}
