// Stand-in for the host platform (stubs/): the subordinate orgs in an org view of the base data.
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Orgs;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        return Orgs.subordinates(viewId, orgIds, includeSelf);
    }

    /** The subordinates of an org in the default view of a tree type. */
    public static List<Long> getOrgAllSubIds(Long orgId, String viewType, boolean includeSelf) {
        DynamicObject view = Orgs.defaultView(viewType);
        return view == null ? Collections.emptyList()
            : Orgs.subordinates(view.getLong("id"), Collections.singletonList(orgId), includeSelf);
    }
}
