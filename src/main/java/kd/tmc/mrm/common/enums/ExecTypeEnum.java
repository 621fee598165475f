/*
 * Execution modes, of which only manual exists, with its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 执行方式：手动
 */
public enum ExecTypeEnum {
    MANUAL("manual");

    private final String value;

    ExecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
