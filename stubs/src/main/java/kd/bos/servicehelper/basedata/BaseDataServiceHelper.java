// Stand-in for the host platform (stubs/): which base data an org may use. Base data with a
// "createorg" field is shared down the org tree: an org uses records created by itself or by one
// of its superiors in the default view, and records with no create org. Other base data is open to all.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Meta;
import standin.Orgs;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Meta.type(entity).field("createorg") == null) {
            return new QFilter("id", "is not null", null);
        }
        DynamicObject view = Orgs.defaultView(null);
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(0L);
        orgIds.add(orgId);
        if (view != null) {
            orgIds.addAll(Orgs.superiors(view.getLong("id"), orgId));
        }
        return new QFilter("createorg", "in", orgIds);
    }

    /** Flat rows of the base data the org may use that pass the filter. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[] {filter, getBaseDataFilter(entity, orgId)});
    }

    /** The org view that controls base data sharing: the default view. */
    public static DynamicObject getCtrlview(String entity) {
        return Orgs.defaultView(null);
    }
}
