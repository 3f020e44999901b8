// Stand-in for the host platform (stubs/): a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Values set are stored, but this stub has no getters.
 */
public class ListColumn {

    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private boolean hyperlink;

    public void setKey(String key) {
        this.key = key;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
