// Stand-in for the host platform (stubs/): the org views of the base data (bos_org_viewschema) and
// their org trees (bos_org_structure rows: view, org, parent, longnumber, isleaf).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Orgs {

    private Orgs() {
    }

    /** The default view of a tree type (any type when null), or null. */
    public static DynamicObject defaultView(String treeType) {
        for (DynamicObject view : Store.all("bos_org_viewschema")) {
            if (view.getBoolean("isdefault") && (treeType == null || treeType.equals(view.getString("treetype")))) {
                return view;
            }
        }
        return null;
    }

    /** The org at the top of the default view. */
    public static long rootOrgId() {
        DynamicObject view = defaultView(null);
        for (DynamicObject row : rows(view == null ? 0L : view.getLong("id"))) {
            if (row.getLong("parent_id") == 0L) {
                return row.getLong("org_id");
            }
        }
        throw new IllegalStateException("No root org in the default org view");
    }

    /** The org ids under the given orgs in a view, all levels, with the given orgs when includeSelf. */
    public static List<Long> subordinates(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<DynamicObject> rows = rows(viewId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                if (level.contains(row.getLong("parent_id")) && found.add(row.getLong("org_id"))) {
                    next.add(row.getLong("org_id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(found);
    }

    /** The org ids above an org in a view, nearest first. */
    public static List<Long> superiors(long viewId, long orgId) {
        List<Long> found = new ArrayList<>();
        List<DynamicObject> rows = rows(viewId);
        long current = orgId;
        boolean moved = true;
        while (moved) {
            moved = false;
            for (DynamicObject row : rows) {
                if (row.getLong("org_id") == current && row.getLong("parent_id") != 0L && !found.contains(row.getLong("parent_id"))) {
                    current = row.getLong("parent_id");
                    found.add(current);
                    moved = true;
                    break;
                }
            }
        }
        return found;
    }

    /** The leaf org ids of the org view of a number. */
    public static List<Long> leaves(String viewNumber) {
        List<Long> found = new ArrayList<>();
        for (DynamicObject view : Query.load("bos_org_viewschema", new QFilter[] {new QFilter("number", "=", viewNumber)}, null, -1)) {
            for (DynamicObject row : rows(view.getLong("id"))) {
                if (row.getBoolean("isleaf")) {
                    found.add(row.getLong("org_id"));
                }
            }
        }
        return found;
    }

    private static List<DynamicObject> rows(long viewId) {
        return Query.load("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId)}, null, -1);
    }
}
