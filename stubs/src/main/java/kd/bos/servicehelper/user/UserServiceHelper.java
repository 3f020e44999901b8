// Stand-in for the host platform (stubs/): the users of the base data (bos_user).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main org, 0 when none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null ? 0L : user.getLong("org_id");
    }
}
