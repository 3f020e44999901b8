/*
 * Maps the four task states to letter codes a to d, gives each a localized name, and looks a state
 * up by code. ProgramTask uses DONE, FAILED and NOT_START both for task rows and for the service
 * lines of its logs.
 */
package kd.fi.fcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结账任务状态：流程明细任务行的 taskstatus 编码，也是程序日志的服务状态编码。
 */
public enum TaskStatusEnum {

    NOT_START("a"),
    DOING("b"),
    DONE("c"),
    FAILED("d");

    private final String type;

    TaskStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The default branch covers FAILED, the only constant without its own case.
     */
    public String getName() {
        switch (this) {
            case NOT_START:
                return ResManager.loadKDString("未开始", "TaskStatusEnum_0", "fi-fcc-common", new Object[0]);
            case DOING:
                return ResManager.loadKDString("进行中", "TaskStatusEnum_1", "fi-fcc-common", new Object[0]);
            case DONE:
                return ResManager.loadKDString("已完成", "TaskStatusEnum_2", "fi-fcc-common", new Object[0]);
            default:
                return ResManager.loadKDString("执行失败", "TaskStatusEnum_3", "fi-fcc-common", new Object[0]);
        }
    }

    /** The status with this code, or null for an unknown code. */
    public static TaskStatusEnum getCallType(String type) {
        for (TaskStatusEnum status : values()) {
            if (status.type.equals(type)) {
                return status;
            }
        }
        return null;
    }
}
