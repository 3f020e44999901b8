// Stand-in for the host platform (stubs/): the stand-in's settings, base data records of the
// entity standin_setting (number, value), e.g. "integrationcloud" and "domaincontexturl".
package standin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Settings {

    private Settings() {
    }

    /** The value of a setting, or null when there is none. */
    public static String get(String number) {
        List<DynamicObject> found = Query.load("standin_setting", new QFilter[] {new QFilter("number", "=", number)}, null, 1);
        return found.isEmpty() ? null : found.get(0).getString("value");
    }
}
