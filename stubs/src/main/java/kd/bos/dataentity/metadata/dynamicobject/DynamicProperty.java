// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for a plain field of an entity type (value or reference).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;

    public DynamicProperty(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }
}
