// Stand-in for the host platform (stubs/): where a shown form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
