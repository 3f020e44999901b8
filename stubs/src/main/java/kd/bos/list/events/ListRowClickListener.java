// Stand-in for the host platform (stubs/): hears row clicks on a list.
package kd.bos.list.events;

public interface ListRowClickListener {

    default void listRowClick(ListRowClickEvent evt) {
    }
}
