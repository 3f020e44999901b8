// Stand-in for the host platform (stubs/): org permissions from the base data entity
// standin_orgperm (user, org). A user with a row for the root org has all orgs. The stand-in keeps
// one permission per user, so the app, entity, permission item and view type do not narrow it.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Orgs;
import standin.Query;
import standin.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject perm : Query.load("standin_orgperm", new QFilter[] {new QFilter("user", "=", userId)}, null, -1)) {
            orgIds.add(perm.getLong("org_id"));
        }
        if (orgIds.contains(Orgs.rootOrgId())) {
            orgIds.clear();
            for (DynamicObject org : Store.all("bos_org")) {
                orgIds.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, orgIds);
        }
        return new HasPermOrgResult(false, orgIds);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }
}
