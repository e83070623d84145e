/*
 * Maps owner types to the entity names of their owners, and the entity name itself is the stored
 * value.
 */
package kd.scmc.sm.enums;

/**
 * 货主类型：组织、供应商（取值为货主的实体标识）
 */
public enum OwnerTypeEnum {
    ORG("bos_org"),
    SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
