// Stand-in for the host platform (stubs/): the type of a DynamicObject, an entity or one of its
// entries, made by standin.Meta from the metadata JSON (or on the fly for flat query rows).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Field;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** The entity id this type belongs to: its own name for a head, the head's for an entry. */
    private final String entityId;

    public DynamicObjectType(String name, String entityId) {
        this.name = name;
        this.entityId = entityId;
    }

    public String getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The field of that name, or null. */
    public Field field(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof Field ? (Field) p : null;
    }

    public void add(Field field) {
        properties.add(field);
    }
}
