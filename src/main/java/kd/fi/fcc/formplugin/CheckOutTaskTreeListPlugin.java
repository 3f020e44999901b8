/*
 * Extends the template group base-data tree list and hides the btnnew, btnedit, btndel and
 * iscontainlower controls after the base toolbar setup.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;

public class CheckOutTaskTreeListPlugin extends TemplateGroupBaseDataPlugin{

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel","iscontainlower"});
    }
}
