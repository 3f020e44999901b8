// Stand-in for the host platform (stubs/): hears searches.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
