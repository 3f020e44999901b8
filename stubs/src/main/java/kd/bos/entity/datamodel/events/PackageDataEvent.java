// Stand-in for the host platform (stubs/): a grid row is being packed for the client; the
// listener may turn off links of some fields.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;
    private final Set<String> noLinkKey = new HashSet<>();

    public PackageDataEvent(Object source, DynamicObject rowData) {
        super(source);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
