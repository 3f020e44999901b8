// Stand-in for the host platform (stubs/): a tab page was picked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
    }
}
