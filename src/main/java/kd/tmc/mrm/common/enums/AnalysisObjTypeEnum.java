/*
 * Two analysis data types, each paired with the string that getValue returns.
 */
package kd.tmc.mrm.common.enums;

/**
 * 分析数据类型：未来或存续
 */
public enum AnalysisObjTypeEnum {
    FUTURE("future"), CURRENT("current");

    private final String value;

    AnalysisObjTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
