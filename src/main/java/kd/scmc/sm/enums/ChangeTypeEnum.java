/*
 * Maps the three change types of a changed row to their stored codes A, B and C.
 */
package kd.scmc.sm.enums;

/**
 * 变更类型：新增、修改、取消
 */
public enum ChangeTypeEnum {
    ADDNEW("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
