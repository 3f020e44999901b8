// Stand-in for the host platform (stubs/): the answer to a confirm box.
package kd.bos.form;

public enum MessageBoxResult {
    OK(1), Yes(2), No(3);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
