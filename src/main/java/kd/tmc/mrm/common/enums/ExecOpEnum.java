/*
 * Four draft operations: fetch or update for each of the interest and exchange-rate drafts. The
 * static checks compare a raw string with a constant's value, so null or any unknown string gives
 * false.
 */
package kd.tmc.mrm.common.enums;

/**
 * 底稿取数操作
 */
public enum ExecOpEnum {
    INRATEDRAFT_FETCH("inratedraft_fetch"), INRATEDRAFT_UPDATE("inratedraft_update"),
    EXRATEDRAFT_FETCH("exratedraft_fetch"), EXRATEDRAFT_UPDATE("exratedraft_update");

    private final String value;

    ExecOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInratedraft_update(String value) {
        return INRATEDRAFT_UPDATE.value.equals(value);
    }

    public static boolean isExratedraft_update(String value) {
        return EXRATEDRAFT_UPDATE.value.equals(value);
    }
}
