/*
 * Carries a program task run's outcome as JSON. ProgramTask fills the row lists and dateMap
 * through the getters, and sets errorMessage only when there are no rows to run.
 */
package kd.fi.fcc.formplugin.view.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 程序任务执行结果（后台任务返回的 JSON）：成功行、失败行及各行的开始、结束时间。
 */
public class ProgramReturnResultData {

    /**
     * Stays null after a run that had rows.
     */
    private String errorMessage;
    /**
     * The lists and map start empty, so callers can add straight to what the getters return unless
     * a setter has replaced them with null.
     */
    private List<Integer> successRows = new ArrayList<>();
    private List<Integer> failedRows = new ArrayList<>();
    /** 行号 → startTime、endTime */
    private Map<Integer, Map<String, Object>> dateMap = new HashMap<>();

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<Integer> getSuccessRows() {
        return successRows;
    }

    public void setSuccessRows(List<Integer> successRows) {
        this.successRows = successRows;
    }

    public List<Integer> getFailedRows() {
        return failedRows;
    }

    public void setFailedRows(List<Integer> failedRows) {
        this.failedRows = failedRows;
    }

    public Map<Integer, Map<String, Object>> getDateMap() {
        return dateMap;
    }

    public void setDateMap(Map<Integer, Map<String, Object>> dateMap) {
        this.dateMap = dateMap;
    }
}
