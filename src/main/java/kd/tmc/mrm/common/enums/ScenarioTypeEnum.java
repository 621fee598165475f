/*
 * Scenario types, of which only interest change exists, with its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 情景类型
 */
public enum ScenarioTypeEnum {
    INTEREST_CHANGE("interest_change");

    private final String value;

    ScenarioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
