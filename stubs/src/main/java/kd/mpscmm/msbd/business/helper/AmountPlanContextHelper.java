// Stand-in for the amount-plan helper of the shared supply-chain module. The receipt-plan
// dimensions are records of entity "msbd_amountplandim": {"entity": <bill entity>, "fieldpath": ..}.
package kd.mpscmm.msbd.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AmountPlanContextHelper {

    /**
     * The dimension field paths declared for the entity's receipt plans; empty when none.
     */
    public static Set<String> getAllPossibleDimFieldPaths(String entity) {
        Set<String> paths = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("msbd_amountplandim", "fieldpath",
                new QFilter("entity", "=", entity).toArray())) {
            paths.add(row.getString("fieldpath"));
        }
        return paths;
    }
}
