/*
 * Four counterparty types, each paired with the entity name string that getValue returns.
 */
package kd.tmc.mrm.common.enums;

/**
 * 交易对手类型
 */
public enum CounterPartyTypeEnum {
    BD_FINORGINFO("bd_finorginfo"), BOS_ORG("bos_org"), BD_BIZPARTNER("bd_bizpartner"), FBD_OTHER("fbd_other");

    private final String value;

    CounterPartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
