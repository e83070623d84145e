// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's property metadata.
 */
public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();
}
