// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's base-data scope: base data created by the org, or by no org (shared).
 */
public class BaseDataServiceHelper {
    /**
     * entityName is ignored in this stub, unlike the platform, which applies the control scope set
     * for that entity.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
