/*
 * Maps the direct exchange rate type to its stored code; no other type is defined.
 */
package kd.scmc.sm.enums;

/**
 * 汇率类型：直接汇率
 */
public enum ExChangeTypeEnum {
    DIRECTRATE("A");

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
