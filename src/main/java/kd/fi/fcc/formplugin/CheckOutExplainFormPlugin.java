/*
 * Backs a dialog that collects a checkout explanation with attachments and hands both back to the
 * page that opened it. beforeBindData fills the explanation and attachment fields from the
 * optional custom parameters explainStr and attachmentIds. Clicking btnok moves this dialog's
 * uploaded attachments over to the parent page. It then returns the attachment collection and the
 * explanation text to the parent and closes the dialog.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckOutExplainFormPlugin extends AbstractFormPlugin {

    private static final String EXPLAIN = "checkout_explain";
    private static final String ATTACHMENT = "attachmentfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each parameter is optional. When one is missing, its field keeps its default.
        if (customParams.containsKey("explainStr")) {
            String explainStr = (String) customParams.get("explainStr");
            this.getModel().setValue(EXPLAIN, explainStr);
        }
        if (customParams.containsKey("attachmentIds")) {
            List<Object> attaIdList = (List<Object>) customParams.get("attachmentIds");
            this.getModel().setValue(ATTACHMENT, attaIdList.toArray(new Object[0]));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "btnok")) {
            Map<String, Object> returnMap = new HashMap<>();
            DynamicObjectCollection headerAttaColl = (DynamicObjectCollection) this.getModel().getValue(ATTACHMENT);
            // Attachments are moved only when there is at least one. The return map still carries
            // the collection, even when it is null or empty.
            if (headerAttaColl != null && headerAttaColl.size() > 0) {
                updateAttachments();
            }

            returnMap.put("attach", headerAttaColl);
            String explain = (String) getModel().getValue(EXPLAIN);
            returnMap.put("explain", explain);
            // The data is handed back before the dialog closes.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    /**
     * 修改附件
     */
    private void updateAttachments() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // 父页面ID
        String parentPageId = (String) param.getCustomParam("parentPageId");
        String selectProperties = "id, name, tempfile, pageid, size, status, modifytime";

        // Together the filters select bd_attachment records whose tempfile is "0", whose pageid is
        // this dialog's page and whose status is "B".
        QFilter tempFileFilter = new QFilter("tempfile", "=", "0");
        QFilter pageIdFilter = new QFilter("pageid", "=", this.getView().getPageId());
        QFilter statusFilter = new QFilter("status", "=", "B");
        QFilter[] filters = new QFilter[] {tempFileFilter, pageIdFilter, statusFilter};
        Map<Object, DynamicObject> attaMap =
                BusinessDataServiceHelper.loadFromCache("bd_attachment", selectProperties, filters);
        List<DynamicObject> attas = new ArrayList<>(attaMap.size());

        for (Map.Entry<Object, DynamicObject> entry : attaMap.entrySet()) {
            DynamicObject attachDt = entry.getValue();
            // Each record is moved to the parent page and stamped with the current time. If
            // parentPageId was not passed, pageid is set to null.
            attachDt.set("pageid", parentPageId);
            attachDt.set("modifytime", new Date());
            attas.add(attachDt);
        }

        // All matched records are saved in one batch. If none matched, the array is empty.
        SaveServiceHelper.save(attas.toArray(new DynamicObject[0]));

    }

}
