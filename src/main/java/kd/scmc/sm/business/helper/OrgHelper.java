/*
 * Lists the ids of all orgs whose views include the given view type, loading only their ids; the
 * entity argument plays no part in the result.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织
 */
public class OrgHelper {

    /**
     * Ids of the orgs ("bos_org") that have the view type in their "views" entry. There is no
     * permission model here, so every such org counts for any entity.
     */
    public static List<Long> getHasPermissionOrg(String entity, String viewType) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id",
                new QFilter("views.viewtype", "=", viewType).toArray())) {
            // The primary key is cast to Long, so org ids are taken as long values.
            orgIds.add((Long) org.getPkValue());
        }
        return orgIds;
    }
}
