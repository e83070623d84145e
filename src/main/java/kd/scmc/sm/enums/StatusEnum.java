/*
 * Maps the audited bill status to its stored code; no other status is defined.
 */
package kd.scmc.sm.enums;

/**
 * 单据状态：已审核
 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
