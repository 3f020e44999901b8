// Stand-in for the host platform (stubs/): the status a bill form is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW;

    public OperationStatus toOperationStatus() {
        return OperationStatus.valueOf(name());
    }
}
