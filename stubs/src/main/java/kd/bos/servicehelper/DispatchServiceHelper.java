// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the platform's remote service call: runs the stand-in service class
 * kd.bos.service.&lt;serviceName&gt; in this process.
 */
public class DispatchServiceHelper {
    /**
     * cloudId and appId are ignored in this stub, unlike the platform, which uses them to route
     * the call to the app hosting the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        try {
            Object service = Class.forName("kd.bos.service." + serviceName).getDeclaredConstructor().newInstance();
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalArgumentException("No service method " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service " + serviceName, e);
        }
    }
}
