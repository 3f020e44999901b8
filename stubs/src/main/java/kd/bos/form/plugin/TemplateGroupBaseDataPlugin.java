// Stand-in for the host platform (stubs/): the list plugin of a basedata list with a group tree;
// the host calls initTreeToolbar when it sets up the tree's toolbar.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class TemplateGroupBaseDataPlugin extends AbstractListPlugin {

    public void initTreeToolbar(EventObject e) {
    }
}
