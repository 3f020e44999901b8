// Stand-in for the host platform (stubs/): rows were deleted from an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs extends EventObject {

    private final IDataEntityProperty entryProp;
    public AfterDeleteRowEventArgs(Object source, IDataEntityProperty entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
