// Stand-in for the host platform (stubs/): the modify operation, which puts a form into edit status.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class Modify extends FormOperate {

    public Modify(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
