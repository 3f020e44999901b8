// Stand-in for the host platform (stubs/): the signed-in user's context. The user is read from the
// base data: by default "admin" (id 2200001001), the user with permission on all orgs.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class RequestContext {

    public static final long DEFAULT_USER_ID = 2200001001L;
    private static final RequestContext CURRENT = new RequestContext();

    private long userId = DEFAULT_USER_ID;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Signs in as another base data user (for the stand-in's runs). */
    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return user().getString("name");
    }

    /** The user's main org. */
    public long getOrgId() {
        return user().getLong("org");
    }

    private DynamicObject user() {
        DynamicObject user = Store.get("bos_user", userId);
        if (user == null) {
            throw new IllegalStateException("No bos_user " + userId);
        }
        return user;
    }
}
