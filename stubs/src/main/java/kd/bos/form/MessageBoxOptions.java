// Stand-in for the host platform (stubs/): the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, YesNo
}
