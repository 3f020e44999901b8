// Stand-in for the host platform (stubs/): a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);

    String get(Object locale);
}
