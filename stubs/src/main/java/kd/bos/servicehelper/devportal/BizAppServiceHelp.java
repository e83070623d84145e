// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's application registry: "bos_app" records with a number.
 */
public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_app", "id",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : String.valueOf(app.getPkValue());
    }
}
