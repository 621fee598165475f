/*
 * Two draft states, each paired with its stored string value.
 */
package kd.tmc.mrm.common.enums;

/**
 * 底稿状态
 */
public enum DraftStatusEnum {
    RUNNING("running"), FINISH("finish");

    private final String value;

    DraftStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
