/*
 * Maps the three checkout task kinds (set, program, manual) to codes 1 to 3 and gives each a
 * localized name.
 */
package kd.fi.fcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结账任务类型：任务 tasktype 的编码。
 */
public enum TaskTypeEnum {

    TASK_SET("1"),
    PROGRAM_TASK("2"),
    MANUAL_TASKS("3");

    private final String type;

    TaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * MANUAL_TASKS falls to the default branch, the only constant without its own case.
     */
    public String getName() {
        switch (this) {
            case TASK_SET:
                return ResManager.loadKDString("任务集", "TaskTypeEnum_0", "fi-fcc-common", new Object[0]);
            case PROGRAM_TASK:
                return ResManager.loadKDString("程序任务", "TaskTypeEnum_1", "fi-fcc-common", new Object[0]);
            default:
                return ResManager.loadKDString("手工任务", "TaskTypeEnum_2", "fi-fcc-common", new Object[0]);
        }
    }
}
