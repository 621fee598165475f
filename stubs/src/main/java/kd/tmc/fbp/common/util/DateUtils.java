// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day-level date arithmetic.
 */
public class DateUtils {

    /** Today, with no time. */
    public static Date getCurrentDate() {
        return TcDateUtils.truncateDate(new Date());
    }

    /** The date n months before. */
    public static Date getLastMonth(Date date, int n) {
        return add(date, Calendar.MONTH, -n);
    }

    /** The date n days after. */
    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}
