// Stand-in for the host platform (stubs/): attachments are bd_attachment records; an uploaded one
// carries the page id it belongs to until a bill takes it (interid).
package kd.bos.servicehelper.attachment;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class AttachmentFieldServiceHelper {

    /** Gives the attachments of a page (JSON {"PkId": bill id, "PageId": page id}) to that bill. */
    public static void saveTempAttachments(String json) {
        JSONObject param = JSON.parseObject(json);
        QFilter[] filters = {new QFilter("pageid", "=", param.getString("PageId"))};
        for (DynamicObject atta : Query.load("bd_attachment", filters, null, -1)) {
            atta.set("tempfile", false);
            atta.set("status", "B");
            atta.set("interid", param.getString("PkId"));
            atta.set("modifytime", new Date());
            Store.save(atta);
        }
    }
}
