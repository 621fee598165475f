/*
 * Three rate types, fixed, floating and agreed, each paired with its stored string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 利率类型：固定、浮动、协定
 */
public enum RateTypeEnum {
    FIXED("fixed"), FLOAT("float"), AGREE("agree");

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
