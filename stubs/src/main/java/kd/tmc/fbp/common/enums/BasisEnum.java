// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.enums;

/**
 * Day-count basis: actual days over a year of 360 or 365 days.
 */
public enum BasisEnum {
    Actual_360(360), Actual_365(365);

    private final int yearDays;

    BasisEnum(int yearDays) {
        this.yearDays = yearDays;
    }

    public int getYearDays() {
        return yearDays;
    }
}
