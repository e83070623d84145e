// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the platform's entry property.
 */
public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;
    private final EntryType itemType;

    public EntryProp(String name, DynamicObjectType parent, EntryType itemType) {
        this.name = name;
        this.parent = parent;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
