// Stand-in for the host platform (stubs/): the base of an operation's server-side plugin. The
// host makes it by class name from the metadata of the operation's form and gives it the
// operation's option; its event runs after the operation's own work.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    /** The operation's option, with the variables the form set. */
    public OperateOption getOption() {
        return option;
    }

    /** Gives the plugin the operation's option (done by the stand-in before the event). */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
