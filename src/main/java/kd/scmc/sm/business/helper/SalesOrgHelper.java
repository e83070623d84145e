package kd.scmc.sm.business.helper;

import kd.mpscmm.msbd.business.helper.OrgHelper;

/**
 * 销售组织
 */
public class SalesOrgHelper {

    /**
     * True when the purchase org is the sales org itself, or the settle org or a purchase org
     * (view type "02") related to the settle org.
     */
    public static boolean checkPurOrg(Long salesOrg, Long settleOrg, Long purOrg) {
        if (purOrg.equals(salesOrg)) {
            return true;
        }
        return OrgHelper.getOrgRelationIncludeSelf(settleOrg, "", "02", "toorg").contains(purOrg);
    }
}
