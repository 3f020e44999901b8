// Stand-in for the host platform (stubs/): the orgs a user has a permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    /** The permitted org ids (a list the caller may change). */
    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
