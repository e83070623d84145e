// Stand-in for the shared supply-chain module's DateUtils: only getEndOfDay, which the project calls.
package kd.mpscmm.msbd.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * 23:59:59 of the given day; null stays null.
     */
    public static Date getEndOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
