/*
 * Reads one sales-app parameter from the app parameter cache, resolving the app id from the app
 * number "sm" on every call.
 */
package kd.scmc.sm.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 销售管理应用参数
 */
public class BillParameterHelper {

    /**
     * The value of a parameter of the sales app "sm"; null when it is not set.
     */
    public static Object getSalesOrderParameter(String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(BizAppServiceHelp.getAppIdByAppNumber("sm"));
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
