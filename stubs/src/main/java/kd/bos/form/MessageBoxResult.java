// Stand-in for the host platform (stubs/): the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), OK(1), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
