// Stand-in for the treasury common library (kd.tmc.fbp), written from its callers.
package kd.tmc.fbp.common.enums;

/**
 * Bill status.
 */
public enum TcBillStatusEnum {
    AUDIT("C");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
