// Stand-in for the host platform (stubs/): reads the form and entity metadata JSON
// (classpath metadata/<id>.json) into entity types, plugin lists and control keys.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Meta {

    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private Meta() {
    }

    /** The metadata JSON of a form or entity id, or null when the id has none. */
    public static JSONObject json(String id) {
        if (id == null) {
            return null;
        }
        JSONObject json = JSONS.computeIfAbsent(id, Meta::read);
        return json == NONE ? null : json;
    }

    /** The entity type of an id; an id with no metadata gets an empty type. */
    public static DynamicObjectType type(String id) {
        return TYPES.computeIfAbsent(id, Meta::build);
    }

    public static List<String> plugins(String id, String key) {
        JSONObject json = json(id);
        if (json == null || json.getJSONArray(key) == null) {
            return Collections.emptyList();
        }
        return json.getJSONArray(key).toJavaList(String.class);
    }

    /** The extra control keys and their control class names ("controls"). */
    public static Map<String, Object> controls(String id) {
        JSONObject json = json(id);
        if (json == null || json.getJSONObject("controls") == null) {
            return Collections.emptyMap();
        }
        return json.getJSONObject("controls");
    }

    public static String table(String id) {
        JSONObject json = json(id);
        return json == null ? null : json.getString("table");
    }

    /** All ids that have metadata and name this SQL table, as [entity id, entry name or null]. */
    public static List<String[]> byTable(String table) {
        List<String[]> found = new ArrayList<>();
        for (String id : Store.entityIds()) {
            if (table.equalsIgnoreCase(table(id))) {
                found.add(new String[] {id, null});
            }
            for (Object p : type(id).getProperties()) {
                Field f = (Field) p;
                if ("entry".equals(f.type) && table.equalsIgnoreCase(f.table)) {
                    found.add(new String[] {id, f.name});
                }
            }
        }
        return found;
    }

    /** An instance of a class the metadata or the code names (a plugin, a job's task or click class). */
    public static Object make(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject read(String id) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return NONE;
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType build(String id) {
        DynamicObjectType type = new DynamicObjectType(id, id);
        type.add(new Field("id", "id", null, "fid", null, false, null));
        JSONObject json = json(id);
        if (json != null && json.getJSONObject("fields") != null) {
            addFields(type, id, json.getJSONObject("fields"));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, String entityId, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject spec = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            Field f = new Field(name, kind, spec.getString("entity"), spec.getString("column"),
                spec.get("default"), spec.getBooleanValue("tree"), spec.getString("table"));
            f.typeField = spec.getString("typeField");
            if ("entry".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name, entityId);
                rowType.add(new Field("id", "id", null, "fentryid", null, false, null));
                if (f.tree) {
                    rowType.add(new Field("pid", "long", null, "fpid", null, false, null));
                }
                rowType.add(new Field("seq", "integer", null, "fseq", null, false, null));
                if (spec.getJSONObject("fields") != null) {
                    addFields(rowType, entityId, spec.getJSONObject("fields"));
                }
                f.entryType = rowType;
            } else if ("mulbasedata".equals(kind) || "attachment".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(name, entityId);
                rowType.add(new Field("id", "id", null, "fpkid", null, false, null));
                String ref = f.entity != null ? f.entity : "bd_attachment";
                rowType.add(new Field("fbasedataid", "basedata", ref, "fbasedataid", null, false, null));
                f.entryType = rowType;
            }
            type.add(f);
        }
    }
}
