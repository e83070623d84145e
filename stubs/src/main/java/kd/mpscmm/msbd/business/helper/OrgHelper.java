// Stand-in for the org helper of the shared supply-chain module. Org relations are records of
// entity "bos_org_biz_relation": {"fromorg": {"id": ..}, "toorg": {"id": ..}, "relationtype": "03",
// "viewtype": "10"}.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /**
     * The org itself (when it has that view type) and the ids (field returnField) of the orgs of view type toViewType related to
     * it; an empty relation type matches any type.
     */
    public static List<Long> getOrgRelationIncludeSelf(Long orgId, String relationType, String toViewType,
            String returnField) {
        List<Long> orgIds = new ArrayList<>();
        // the org itself counts when it has the view type itself (bos_org entry "views")
        if (BusinessDataServiceHelper.load("bos_org", "id", new QFilter("id", "=", orgId)
                .and(new QFilter("views.viewtype", "=", toViewType)).toArray()).length > 0) {
            orgIds.add(orgId);
        }
        QFilter filter = new QFilter("fromorg.id", "=", orgId).and(new QFilter("viewtype", "=", toViewType));
        if (StringUtils.isNotEmpty(relationType)) {
            filter = filter.and(new QFilter("relationtype", "=", relationType));
        }
        for (DynamicObject relation : BusinessDataServiceHelper.load("bos_org_biz_relation", returnField,
                filter.toArray())) {
            DynamicObject org = relation.getDynamicObject(returnField);
            if (org != null && !orgIds.contains((Long) org.getPkValue())) {
                orgIds.add((Long) org.getPkValue());
            }
        }
        return orgIds;
    }
}
