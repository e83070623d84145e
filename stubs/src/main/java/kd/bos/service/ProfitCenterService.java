// Stand-in for the profit-center service reached through DispatchServiceHelper: the flag
// "enableprofitcenter" of the "bos_org" records.
package kd.bos.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProfitCenterService {

    /**
     * Org id -> whether the org has profit centers enabled; orgs not in the store are left out.
     */
    public Map<Long, Boolean> batchEnableProfitCenter(List<Long> orgIds) {
        Map<Long, Boolean> enabled = new HashMap<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,enableprofitcenter",
                new QFilter("id", "in", orgIds.toArray()).toArray())) {
            enabled.put((Long) org.getPkValue(), org.getBoolean("enableprofitcenter"));
        }
        return enabled;
    }
}
