// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's session user: the "bos_user" record with iscurrent true.
 */
public class UserServiceHelper {
    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle("bos_user", selectProperties,
                new QFilter("iscurrent", "=", Boolean.TRUE).toArray());
    }
}
