// Stand-in for the inventory service reached through DispatchServiceHelper: the "bd_warehouse"
// records of an org, by the org's number.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvService {

    /**
     * Ids of the warehouses whose org has the number; null when no org has it.
     */
    public Long[] getAllWarehouseIDs(String orgNumber) {
        if (!QueryServiceHelper.exists("bos_org", new QFilter("number", "=", orgNumber).toArray())) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter("org.number", "=", orgNumber).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }
}
