// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

/**
 * Stand-in for the platform's link (source-tracking) entry property.
 */
public class LinkEntryProp extends EntryProp {
    public LinkEntryProp(String name, DynamicObjectType parent, EntryType itemType) {
        super(name, parent, itemType);
    }
}
