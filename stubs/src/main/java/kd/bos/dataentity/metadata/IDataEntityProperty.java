package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's property metadata.
 */
public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();
}
