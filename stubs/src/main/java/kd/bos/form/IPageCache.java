// Stand-in for the host platform (stubs/): the string cache a view keeps for its page.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);
}
