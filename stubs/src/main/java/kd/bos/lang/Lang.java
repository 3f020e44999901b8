// Stand-in for the host platform (stubs/): the languages; the current one is always zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
