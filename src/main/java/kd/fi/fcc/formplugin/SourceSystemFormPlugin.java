/*
 * After data binding, disables the base info section and the save button when the record's
 * ispreset flag is true.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 取数来源表单插件
 **/
public class SourceSystemFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        bindDataSetVisibleAndEnable();
    }


    private void bindDataSetVisibleAndEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Boolean isPreset = (Boolean)model.getValue("ispreset");

        // A null or false flag leaves both controls as bound.
        if (null != isPreset && isPreset) {
            String[] enableControlArr = new String[] {
                "fs_baseinfo", "button_save"
            };
            view.setEnable(false, enableControlArr);
        }
    }

}
