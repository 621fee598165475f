/*
 * Execution statuses with their stored strings; isDone and isFailed test a raw value against one
 * constant and give false for null.
 */
package kd.tmc.mrm.common.enums;

/**
 * 执行状态
 */
public enum ExecStatusEnum {
    INIT("init"), EXECUTING("executing"), SUCCESSFUL("successful"), FAILED("failed"),
    PARTIALSUCCESS("partialsuccess"), DONE("done");

    private final String value;

    ExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDone(String value) {
        return DONE.value.equals(value);
    }

    public static boolean isFailed(String value) {
        return FAILED.value.equals(value);
    }
}
