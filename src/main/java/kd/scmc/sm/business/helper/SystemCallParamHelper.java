/*
 * Reads the book-date switch; a missing parameter becomes "null" through String.valueOf and counts
 * as off, like any value other than true.
 */
package kd.scmc.sm.business.helper;

/**
 * 系统调用参数
 */
public class SystemCallParamHelper {

    /**
     * Whether the book date follows the business date (parameter "isbookdateeqbizdate"); off
     * when not set.
     */
    public static boolean isBookDateEqBizDate() {
        return "true".equals(String.valueOf(BillParameterHelper.getSalesOrderParameter("isbookdateeqbizdate")));
    }
}
