// Stand-in for the host platform (stubs/): a hyperlink clicked in a list row; cancel stops the default.
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {

    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
