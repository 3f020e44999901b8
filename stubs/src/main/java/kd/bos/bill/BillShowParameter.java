// Stand-in for the host platform (stubs/): what opens a bill form, new or a stored record by pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(status.toOperationStatus());
    }
}
