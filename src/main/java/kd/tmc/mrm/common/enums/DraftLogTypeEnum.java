/*
 * Two fetch log types, each paired with its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 取数日志类型：汇率或利率
 */
public enum DraftLogTypeEnum {
    EXRATE("exrate"), INRATE("inrate");

    private final String value;

    DraftLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
