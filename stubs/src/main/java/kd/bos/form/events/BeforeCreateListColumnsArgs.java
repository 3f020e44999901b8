// Stand-in for the host platform (stubs/): a list is about to make its columns.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
