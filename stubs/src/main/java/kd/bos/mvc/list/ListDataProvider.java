// Stand-in for the host platform (stubs/): gives a list its rows; a plugin may subclass it.
package kd.bos.mvc.list;

import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private Supplier<List<DynamicObject>> source = List::of;

    /** Where the rows come from: the list's entity filtered (set by the list). */
    public void setSource(Supplier<List<DynamicObject>> source) {
        this.source = source;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<DynamicObject> all = source.get();
        for (int i = start; i < all.size() && i - start < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
