// Stand-in for the host platform (stubs/): the kind of a chart series.
package kd.bos.form.chart;

public enum ChartType {
    bar
}
