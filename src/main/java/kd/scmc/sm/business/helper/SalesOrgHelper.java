/*
 * Decides whether a purchase org may serve a sales order, using two tests. The first is a direct
 * match with the sales org, confirmed by an org query for the purchase view. The second is
 * membership in the settle org's relations as returned by the imported msbd OrgHelper, which is
 * not the OrgHelper in this package.
 */
package kd.scmc.sm.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 销售组织
 */
public class SalesOrgHelper {

    /**
     * True when the purchase org is the sales org itself with the purchase view (view type "02"),
     * or the settle org or a purchase org (view type "02") related to the settle org.
     */
    public static boolean checkPurOrg(Long salesOrg, Long settleOrg, Long purOrg) {
        if (purOrg.equals(salesOrg) && BusinessDataServiceHelper.load("bos_org", "id", new QFilter("id", "=", salesOrg)
                .and(new QFilter("views.viewtype", "=", "02")).toArray()).length > 0) {
            return true;
        }
        return OrgHelper.getOrgRelationIncludeSelf(settleOrg, "", "02", "toorg").contains(purOrg);
    }
}
