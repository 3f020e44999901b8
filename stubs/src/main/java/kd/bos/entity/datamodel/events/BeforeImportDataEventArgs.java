// Stand-in for the host platform (stubs/): an event of importing data into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData = new HashMap<>();

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
