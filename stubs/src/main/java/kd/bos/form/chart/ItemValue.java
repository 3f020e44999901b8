// Stand-in for the host platform (stubs/): one named value of a chart series.
package kd.bos.form.chart;

public class ItemValue {

    private final String name;
    private final Object value;

    public ItemValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
