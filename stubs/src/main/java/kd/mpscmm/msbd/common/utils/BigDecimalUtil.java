// Stand-in for the shared supply-chain module's BigDecimalUtil: only isBlank, which the project calls.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * True for null or a value equal to zero.
     */
    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
