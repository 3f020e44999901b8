// Stand-in for the host platform (stubs/): the in-memory data store, keyed by entity id. It starts
// with the base data of data/basedata.json; ids are Long above Integer.MAX_VALUE. Stored objects
// keep basedata fields as ids; what comes out is a copy whose references load on first read.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Store {

    private static final AtomicLong NEXT_ID = new AtomicLong(3_000_000_000L);
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static List<String> entityIds;

    static {
        reset();
    }

    private Store() {
    }

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    /** Drops all data and loads the base data again. */
    public static synchronized void reset() {
        TABLES.clear();
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("data/basedata.json")) {
            if (in == null) {
                return;
            }
            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String entity : all.keySet()) {
                JSONArray rows = all.getJSONArray(entity);
                for (int i = 0; i < rows.size(); i++) {
                    save(fromJson(entity, rows.getJSONObject(i)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(Meta.type(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), e.getValue());
        }
        return obj;
    }

    /** Every id that has metadata, read from the metadata folders on the class path. */
    public static synchronized List<String> entityIds() {
        if (entityIds == null) {
            TreeSet<String> ids = new TreeSet<>();
            try {
                Enumeration<URL> dirs = Store.class.getClassLoader().getResources("metadata");
                while (dirs.hasMoreElements()) {
                    URL url = dirs.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        String[] names = new File(url.toURI()).list();
                        for (String n : names == null ? new String[0] : names) {
                            if (n.endsWith(".json")) {
                                ids.add(n.substring(0, n.length() - 5));
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            entityIds = new ArrayList<>(ids);
        }
        return entityIds;
    }

    private static synchronized Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /**
     * Stores a copy of the object, giving it and its entry rows ids where they have none, and
     * numbering the rows of each entry (seq 1, 2, ...).
     */
    public static synchronized DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        table(entity).put((Long) obj.getPkValue(), copy(obj, true));
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || ((Long) id) == 0L) {
            obj.set("id", newId());
            if (obj.containsProperty("masterid") && obj.getLong("masterid") == 0L) {
                obj.set("masterid", obj.getPkValue()); // new basedata is its own master
            }
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            if (f.isCollection()) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) obj.raw(f.name)) {
                    assignIds(row);
                    if ("entry".equals(f.type)) {
                        row.set("seq", ++seq);
                    }
                }
            }
        }
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject obj = id == null ? null : table(entity).get(toLong(id));
        return obj == null ? null : copy(obj, false);
    }

    /** Copies of all stored objects of an entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            list.add(copy(obj, false));
        }
        return list;
    }

    /** The stored objects themselves, for writes made by SQL. */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(toLong(id)) != null;
    }

    public static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString());
    }

    /** A deep copy; with toIds the basedata fields of the copy hold ids instead of objects. */
    public static DynamicObject copy(DynamicObject src, boolean toIds) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            Object v = src.raw(f.name);
            if (f.isCollection()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dst.raw(f.name);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, toIds));
                }
            } else if (f.isRef()) {
                dst.set(f.name, v instanceof DynamicObject ? (toIds ? ((DynamicObject) v).getPkValue() : copy((DynamicObject) v, toIds)) : v);
            } else if (v instanceof Map) {
                dst.set(f.name, new LinkedHashMap<>((Map<?, ?>) v));
            } else {
                dst.set(f.name, v);
            }
        }
        return dst;
    }
}
