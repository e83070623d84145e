// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's entry (row) type.
 */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
