// Stand-in for the host platform (stubs/): the rows of a multi-basedata field, each with
// "fbasedataid" (the referenced object) and "fbasedataid_id" (its id).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }
}
