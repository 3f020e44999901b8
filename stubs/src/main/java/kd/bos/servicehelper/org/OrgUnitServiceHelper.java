// Stand-in for the host platform (stubs/): the org tree of the base data.
package kd.bos.servicehelper.org;

import standin.Orgs;

public class OrgUnitServiceHelper {

    /** The org at the top of the default org view. */
    public static long getRootOrgId() {
        return Orgs.rootOrgId();
    }
}
