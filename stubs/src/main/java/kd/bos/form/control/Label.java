// Stand-in for the host platform (stubs/): a label; keeps its text and tooltip.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {

    private String text;
    private final List<Tips> tips = new ArrayList<>();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The label shows one tooltip: the one added last. */
    public void addTips(Tips tip) {
        tips.clear();
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }

    @Override
    public String describe() {
        String s = text == null ? "" : "text=" + text;
        if (!tips.isEmpty()) {
            s += " tips=" + tips;
        }
        return (s + " " + super.describe()).trim();
    }
}
