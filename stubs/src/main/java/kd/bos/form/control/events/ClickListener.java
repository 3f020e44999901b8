// Stand-in for the host platform (stubs/): hears clicks on a control (the event source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
