/*
 * Opens the checkout-task list on an emptied Store and checks that the tree's new, edit and delete
 * buttons and the contain-lower option are all hidden.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutTaskTreeListPluginTest {

    @Test
    void treeButtonsAndContainLowerAreHidden() {
        Store.reset();
        ListView list = Host.openList("fcc_checkout_task");
        for (String key : new String[] {"btnnew", "btnedit", "btndel", "iscontainlower"}) {
            assertFalse(list.<Control>getControl(key).getVisible(), key);
        }
    }
}
