// Stand-in for the host platform (stubs/): the server side of the operations a form's metadata
// declares under "operations": {key: {"set": {field: value}, "plugins": [class names]}}. "set"
// writes the values on stored records; the plugins (AbstractOperationServicePlugIn) run after the
// operation's own work with its option and data entities.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

final class Operations {

    private Operations() {
    }

    /** The metadata's declaration of an operation of a form, empty when it has none. */
    private static JSONObject of(String formId, String key) {
        JSONObject json = Meta.json(formId);
        JSONObject ops = json == null ? null : json.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(key);
        return op == null ? new JSONObject() : op;
    }

    /** Sets the operation's "set" values on the stored record of the id; gives them (empty when none or not stored). */
    static Map<String, Object> set(String formId, String key, Object id) {
        JSONObject set = of(formId, key).getJSONObject("set");
        DynamicObject record = Store.get(formId, id);
        if (set == null || record == null) {
            return Collections.emptyMap();
        }
        set.forEach(record::set);
        Store.save(record);
        return set;
    }

    /** Runs the operation's plugins on the view's data: a list's selected records, else the form's record. */
    static void runPlugins(FormView view, String key, OperateOption option) {
        JSONArray names = of(view.formId, key).getJSONArray("plugins");
        if (names == null) {
            return;
        }
        List<DynamicObject> data = new ArrayList<>();
        if (view instanceof ListView) {
            for (ListSelectedRow r : ((ListView) view).billList().getSelectedRows()) {
                data.add(Store.get(view.formId, r.getPrimaryKeyValue()));
            }
        } else {
            data.add(view.model.getDataEntity());
        }
        for (String name : names.toJavaList(String.class)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Meta.make(name);
            plugin.setOption(option);
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(data.toArray(new DynamicObject[0])));
        }
    }
}
