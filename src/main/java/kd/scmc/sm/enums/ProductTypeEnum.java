/*
 * Maps product types to stored codes; KitSalesHelper compares producttype with the kit parent and
 * child codes.
 */
package kd.scmc.sm.enums;

/**
 * 产品类型：标准、套件父项、套件子项
 */
public enum ProductTypeEnum {
    STANDARD("A"),
    KITPARENT("B"),
    KITCHILD("C");

    private final String value;

    ProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
