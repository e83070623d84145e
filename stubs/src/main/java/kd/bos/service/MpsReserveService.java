// Stand-in for the reservation service reached through DispatchServiceHelper. Reservations are
// records of entity "msmod_reserverecord": {"billentity": "sm_salorder", "billentryid": ..,
// "released": false, "locked": false}.
package kd.bos.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MpsReserveService {

    /**
     * Releases the reservations of the entries.
     */
    public OperationResult doReleaseReserveByEntryIds(String entity, String opKey, String status, Set<Long> entryIds) {
        return setReleased(entity, entryIds, true);
    }

    /**
     * Restores the released reservations of the entries.
     */
    public OperationResult unDoReleaseReserveByEntryIds(String entity, String opKey, String status,
            Set<Long> entryIds) {
        return setReleased(entity, entryIds, false);
    }

    /**
     * Fails, saving nothing, when one of the reservations is locked.
     */
    private OperationResult setReleased(String entity, Set<Long> entryIds, boolean released) {
        OperationResult result = new OperationResult();
        QFilter filter = new QFilter("billentity", "=", entity).and(new QFilter("billentryid", "in", entryIds.toArray()));
        DynamicObject[] reserves = BusinessDataServiceHelper.load("msmod_reserverecord", "billentryid,released,locked",
                filter.toArray());
        for (DynamicObject reserve : reserves) {
            if (reserve.getBoolean("locked")) {
                result.setSuccess(false);
                result.setMessage(String.format(ResManager.loadKDString("分录%1$s的预留已锁定，不能处理。",
                        "MpsReserveService_0", "scmc-sm-opplugin"), reserve.getLong("billentryid")));
                return result;
            }
            reserve.set("released", released);
        }
        SaveServiceHelper.save(reserves);
        result.setSuccess(true);
        return result;
    }
}
