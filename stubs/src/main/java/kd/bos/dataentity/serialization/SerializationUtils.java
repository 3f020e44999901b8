// Stand-in for the host platform (stubs/): JSON text of objects through fastjson; data objects are
// written as maps of their held values (basedata as ids), also inside collections and maps; map
// keys are written as strings.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj));
    }

    /** Numbers come back as fastjson reads them: Integer when they fit, else Long. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object obj) {
        if (obj instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) obj;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.raw(p.getName());
                map.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : plain(v));
            }
            return map;
        }
        if (obj instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) obj) {
                list.add(plain(o));
            }
            return list;
        }
        if (obj instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            // JSON object keys are text: a Long key comes back as its string
            ((Map<?, ?>) obj).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        return obj;
    }
}
