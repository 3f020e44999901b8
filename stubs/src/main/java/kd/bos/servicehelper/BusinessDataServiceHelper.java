// Stand-in for the host platform (stubs/): loads whole data objects from standin.Store (the
// selected-field list is not needed: copies are whole), filtered and ordered by standin.Query.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Query;
import standin.Store;

public class BusinessDataServiceHelper {

    /** A new, empty object of the entity (not stored). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(entity));
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.load(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Store.get(entity, pk);
        if (obj == null) {
            throw new IllegalStateException("No " + entity + " with id " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = Query.load(entity, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The object of that id, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }

    /** The matching objects keyed by Long id, in query order. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, fields, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.byId(Query.load(entity, filters, orderBy, -1));
    }

    /** The objects of those ids that exist, keyed by Long id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(entity, pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return Query.byId(found);
    }
}
