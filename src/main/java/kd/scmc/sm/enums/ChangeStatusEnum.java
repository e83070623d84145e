/*
 * Maps the changed state to its stored code; only this one state has a constant.
 */
package kd.scmc.sm.enums;

/**
 * 变更状态：已变更（"B" 为变更中）
 */
public enum ChangeStatusEnum {
    CHANGED("C");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
