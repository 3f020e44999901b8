// Stand-in for the host platform (stubs/): a gauge chart; keeps its series and whether it was drawn.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class GaugeChart extends Control {

    private final List<GaugeSeries> series = new ArrayList<>();
    private boolean drawn;

    public GaugeSeries createSeries(String name) {
        GaugeSeries s = new GaugeSeries(name);
        series.add(s);
        return s;
    }

    public void refresh() {
        drawn = true;
    }

    @Override
    public String describe() {
        return ((drawn ? "series=" + series : "") + " " + super.describe()).trim();
    }
}
