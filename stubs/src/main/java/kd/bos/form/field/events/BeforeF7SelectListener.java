// Stand-in for the host platform (stubs/): hears that a basedata field's picker (F7) is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
