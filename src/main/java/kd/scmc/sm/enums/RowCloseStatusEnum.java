/*
 * Maps row close states to stored codes; XSalOrderSynOrderStatusImpl writes them to
 * rowclosestatus.
 */
package kd.scmc.sm.enums;

/**
 * 行关闭状态：未关闭、已关闭
 */
public enum RowCloseStatusEnum {
    UNROWCLOSE("A"),
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
