// Stand-in for the host platform (stubs/): a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String get(Object locale);
}
