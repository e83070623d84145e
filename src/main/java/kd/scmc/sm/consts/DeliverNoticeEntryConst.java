/*
 * Holds the field list loaded for delivery notice audit and unaudit; Arrays.asList makes it
 * fixed-size, so callers cannot add to it.
 */
package kd.scmc.sm.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 发货通知单分录常量
 */
public class DeliverNoticeEntryConst {

    /**
     * Fields that audit and unaudit load: the audit stamp, the status and the row close state.
     */
    public static List<String> getAuditProperties() {
        return Arrays.asList("billstatus", "auditor", "auditdate", "billentry.seq", "rowclosestatus");
    }
}
