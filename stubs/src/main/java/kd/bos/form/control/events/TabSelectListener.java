// Stand-in for the host platform (stubs/): hears tab picks.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent e);
}
