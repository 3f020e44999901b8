// Stand-in for the host platform (stubs/): application parameters, read from the stand-in's
// settings by name (the same for every app and org); "true"/"false" give a Boolean.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import standin.Settings;

public class SystemParamServiceHelper {

    /** The parameter's value, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String name) {
        String value = Settings.get(name);
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
