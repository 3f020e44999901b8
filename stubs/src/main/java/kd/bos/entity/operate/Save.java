// Stand-in for the host platform (stubs/): the save operation.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
