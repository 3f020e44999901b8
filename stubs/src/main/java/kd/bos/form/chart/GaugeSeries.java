// Stand-in for the host platform (stubs/): one series of a gauge chart; keeps type, detail, data, props.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GaugeSeries {

    private final String name;
    private ChartType type;
    private Map<String, Object> detail;
    private ItemValue[] data = new ItemValue[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public GaugeSeries(String name) {
        this.name = name;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setDetail(Map<String, Object> detail) {
        this.detail = detail;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return name + " " + type + " " + Arrays.toString(data) + " detail=" + detail + " " + props;
    }
}
