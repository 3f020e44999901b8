package kd.fi.fcc.common.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 前置关系成环检查。
 */
public final class HasCycleUtils {

    private HasCycleUtils() {
    }

    /**
     * Whether following the edges of graph (a node to its pre-nodes) from start runs into a
     * cycle. A node missing from the map has no edges.
     */
    public static Boolean hasCycle(Long start, Map<Long, List<Long>> graph) {
        return visit(start, graph, new HashSet<>(), new HashSet<>());
    }

    private static boolean visit(Long node, Map<Long, List<Long>> graph, Set<Long> onPath, Set<Long> done) {
        if (onPath.contains(node)) {
            return true;
        }
        if (!done.add(node)) {
            return false;
        }
        onPath.add(node);
        for (Long next : graph.getOrDefault(node, Collections.emptyList())) {
            if (visit(next, graph, onPath, done)) {
                return true;
            }
        }
        onPath.remove(node);
        return false;
    }
}
