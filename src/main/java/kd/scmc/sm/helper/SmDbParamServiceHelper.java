/*
 * Returns sales parameters as text through BillParameterHelper, keeping a missing value null
 * rather than the text "null".
 */
package kd.scmc.sm.helper;

import kd.scmc.sm.business.helper.BillParameterHelper;

/**
 * 销售管理参数（文本值）
 */
public class SmDbParamServiceHelper {

    /**
     * The parameter's value as text; null when it is not set.
     */
    public static String getValue(String key) {
        Object value = BillParameterHelper.getSalesOrderParameter(key);
        return value == null ? null : String.valueOf(value);
    }
}
