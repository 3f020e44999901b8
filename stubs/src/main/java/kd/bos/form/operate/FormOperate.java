// Stand-in for the host platform (stubs/): an operation run on a form or list, with its key and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    /** The operation object of a key: Save, Modify, or a plain FormOperate. */
    public static FormOperate of(String operateKey, OperateOption option) {
        switch (operateKey) {
            case "save":
                return new kd.bos.entity.operate.Save(operateKey, option);
            case "modify":
                return new Modify(operateKey, option);
            default:
                return new FormOperate(operateKey, option);
        }
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
