// Stand-in for the host platform (stubs/): an event of importing data into a form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class QueryImportBasedataEventArgs extends EventObject {

    public QueryImportBasedataEventArgs(Object source) {
        super(source);
    }
}
