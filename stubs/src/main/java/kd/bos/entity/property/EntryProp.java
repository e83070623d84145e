// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the platform's entry property.
 */
public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, DynamicObjectType parent, EntryType itemType) {
        super(name, parent);
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
