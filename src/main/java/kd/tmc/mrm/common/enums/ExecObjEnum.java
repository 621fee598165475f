/*
 * Four execution objects, a draft and an analysis object for each of the exchange and interest
 * rates, with stored strings.
 */
package kd.tmc.mrm.common.enums;

/**
 * 取数执行对象
 */
public enum ExecObjEnum {
    EXRATE_DRAFT("exrate_draft"), EXRATE_ANALYSISOBJ("exrate_analysisobj"),
    INRATE_DRAFT("inrate_draft"), INRATE_ANALYSISOBJ("inrate_analysisobj");

    private final String value;

    ExecObjEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
