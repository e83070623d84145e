/*
 * Gives the pms code an emptiness check by delegating to the sales module's CommonUtils.
 */
package kd.scmc.pms.utils;

public class CommonUtils {

    /**
     * True for null, an empty string, an empty collection, map or array.
     */
    public static boolean isNull(Object obj) {
        return kd.scmc.sm.util.CommonUtils.isNull(obj);
    }
}
