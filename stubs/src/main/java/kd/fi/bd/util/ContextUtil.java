// Stand-in for a sister module of the host platform (stubs/): the signed-in user.
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
