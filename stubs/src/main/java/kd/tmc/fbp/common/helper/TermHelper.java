// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;

/**
 * Year fractions by day-count basis.
 */
public class TermHelper {

    /** Actual days from start to end over the basis' year days, at scale 10. */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, Object x) {
        ZoneId zone = ZoneId.systemDefault();
        long days = ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(basis.getYearDays()), 10, RoundingMode.HALF_UP);
    }
}
