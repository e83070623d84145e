/*
 * Forwards a call, by service and method name, to the inventory app "im" of cloud "scmc" through
 * the platform dispatch service and returns its result unchanged.
 */
package kd.scmc.sm.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 库存服务调用
 */
public class IMServiceHelper {

    /**
     * Calls a service of the inventory app.
     */
    public static Object invokeBizService(String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService("scmc", "im", serviceName, methodName, params);
    }
}
