// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's bill type: one per entity name, learning its fields from the data.
 */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    /** The main org field: "org" when the bills of this type carry one. */
    public String getMainOrg() {
        return getProperty("org") == null ? null : "org";
    }

    /** A field of the bill or of any of its entries. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop != null) {
            return prop;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && (prop = find(((EntryProp) p).getItemType(), name)) != null) {
                return prop;
            }
        }
        return null;
    }
}
