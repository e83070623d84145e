// Stand-in for the platform that loads these plug-ins (README, "Stand-ins").
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the platform's entity type. It has no declared metadata: it learns its properties
 * from the values that are loaded or set on its objects.
 */
public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** The entry type of an entry property, created on first use. */
    public EntryType getEntryType(String entryName) {
        IDataEntityProperty prop = properties.get(entryName);
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).getItemType();
        }
        EntryType entryType = new EntryType(entryName);
        properties.put(entryName, new EntryProp(entryName, this, entryType));
        return entryType;
    }

    /** Records a property the first time a value is set under its name. */
    public void learn(String propertyName, Object value) {
        if (properties.containsKey(propertyName) || propertyName.indexOf('.') >= 0) {
            return;
        }
        if (value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).getDynamicObjectType() instanceof EntryType) {
            EntryType itemType = (EntryType) ((DynamicObjectCollection) value).getDynamicObjectType();
            properties.put(propertyName, new EntryProp(propertyName, this, itemType));
        } else {
            properties.put(propertyName, new DynamicProperty(propertyName, this));
        }
    }
}
