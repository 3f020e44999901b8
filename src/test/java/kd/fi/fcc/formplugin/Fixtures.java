package kd.fi.fcc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Meta;

/**
 * Test data made the way the host stores it, and the ids of the stand-in's base data
 * (stubs/src/main/resources/data/basedata.json).
 */
public final class Fixtures {

    public static final long ROOT = 2200000001L;
    public static final long EAST = 2200000011L;
    public static final long WEST = 2200000012L;
    public static final long EAST_SALES = 2200000111L;
    public static final long EAST_FACTORY = 2200000112L;
    public static final long WEST_SALES = 2200000121L;
    public static final long WEST_FACTORY = 2200000122L;
    public static final long ADMIN = 2200001001L;
    public static final long EAST_USER = 2200001002L;
    public static final long WEST_USER = 2200001003L;
    /** The number of the base data's org view; a checkout view of this number reaches it. */
    public static final String ORG_VIEW = "orgview";

    private Fixtures() {
    }

    /** A new object of the entity with the given field/value pairs, not yet saved. */
    public static DynamicObject make(String entity, Object... pairs) {
        DynamicObject obj = new DynamicObject(Meta.type(entity));
        set(obj, pairs);
        return obj;
    }

    /** Saves a new object of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... pairs) {
        return save(make(entity, pairs));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds a row to an entry of the object with the given field/value pairs. */
    public static DynamicObject row(DynamicObject obj, String entry, Object... pairs) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        set(row, pairs);
        return row;
    }

    private static void set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
