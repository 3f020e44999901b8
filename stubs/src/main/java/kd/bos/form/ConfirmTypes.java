// Stand-in for the host platform (stubs/): the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
