/*
 * Delegates the emptiness check to the msbd CommonUtils; the pms CommonUtils in turn calls this
 * one.
 */
package kd.scmc.sm.util;

public class CommonUtils {

    /**
     * True for null, an empty string, an empty collection, map or array.
     */
    public static boolean isNull(Object obj) {
        return kd.mpscmm.msbd.common.utils.CommonUtils.isNull(obj);
    }
}
