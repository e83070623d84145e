// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in for the platform's delete: removes bills (or ids) of a type from the store.
 */
public class DeleteServiceHelper {
    public static int delete(DynamicObjectType type, Object[] billsOrPks) {
        for (Object o : billsOrPks) {
            MemoryStore.remove(type.getName(), o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return billsOrPks.length;
    }
}
