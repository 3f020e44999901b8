// Stand-in for the host platform (stubs/): a progress bar; keeps its percent.
package kd.bos.form.control;

public class ProgressBar extends Control {

    private Integer percent;
    private String text;

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    @Override
    public String describe() {
        return ((percent == null ? "" : "percent=" + percent + (text == null ? "" : " " + text)) + " " + super.describe()).trim();
    }
}
